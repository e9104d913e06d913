/*
 * Runs a card-collection client on a MIDP canvas. run() picks art and fonts by screen width, then
 * steps a state number through asset loading, login, the main menu and code verification; each
 * stage is a blocking loop that polls keys, changes fields and calls syncFrame, while drawContent
 * repaints whatever super.active names. Login downloads the user's cards into cardData as
 * '^'-separated records, and fetchUserCards stores per-card byte offsets and type codes that the
 * list screens later read titles and codes from. Verifying a code or opening a card fetches a
 * tagged record plus image into responseBuffer, which parseCardData decodes into the next slot of
 * a small round-robin cache of CardEntry objects and images. Menus, the logo opening animation and
 * the banner live in static fields shared by the loops and the painting code, so the card readers
 * need fetchUserCards to have run first and the drawing helpers need the logo images run() loads.
 */
package unnamed;

import com.dorladex.util.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the painted screen, through drawContent, and as the Runnable whose run() drives
 * every screen loop; the two sides meet through super.active and the fields below.
 */
public final class ChaoticCanvas extends GameScreen implements Runnable {

    /**
     * Chooses remoteServerUrl over localServerUrl as the base of every request URL; only the
     * constructor assigns it.
     */
    private boolean useRemoteServer;
    /**
     * Set by fetchBytes when opening the login connection throws SecurityException; runLoginScreen
     * then returns at once and run() tells the midlet to close.
     */
    private boolean loginRefused;
    /**
     * Set when a request cannot be opened or read; runVerifyCard and runCardDetailView return
     * early on it, and runCardList and run() clear it before the next attempt.
     */
    private boolean connectFailed;
    /**
     * While true, setProgress and runGameLoop wait on pauseLock instead of going on.
     */
    public static boolean busy;
    /**
     * Persisted as record 1 by serializeState and deserializeState; resetState clears it.
     */
    private static boolean savedFlag;
    /**
     * Width in pixels of the filled part of a 100-pixel progress bar, which is why setProgress
     * keeps it within 0 to 100.
     */
    private int loadProgress;
    private InputField usernameField;
    private InputField passwordField;
    private InputField codeField;
    /**
     * Login step: 0 editing, 1 checking lengths, 2 sending the request, 3 judging the server
     * result, 4 showing a message until OK is pressed.
     */
    private int loginStep;
    /**
     * Which field gets keys: 0 is the username or code field, 1 the password field; up and down
     * flip it with XOR 1.
     */
    private int focusIndex;
    /**
     * Message chosen for the login box: 0 success, 1 username too short, 2 password too short, 3
     * server result 23, 4 any other result that is not success.
     */
    private int loginError;
    /**
     * Verification step with the same pattern as loginStep: 0 editing, 1 length check, 2 sending
     * the code, 3 reading the reply, 4 showing a message.
     */
    private int verifyStep;
    /**
     * 0 success, 1 code shorter than 12 characters, 2 code incorrect; drawContent picks the
     * message lines from it.
     */
    private int verifyError;
    private String username;
    private String password;
    private String cardCode;
    /**
     * Card type being listed: 0 lists every type, otherwise one of the filterCreature to
     * filterMugic codes kept in cardType.
     */
    private int filterType;
    /**
     * When set, state 1 draws the cached image of cards[imageOnDisplay] behind the dialog.
     */
    private boolean showImage;
    private String fontNormal;
    private String fontHighlight;
    private static String fontSmall;
    private static String fontSmallHighlight;
    private String fontTiny;
    /**
     * 0 small (width at most 150), 1 medium, 2 large; picks the art folder, the font set, the
     * banner size and the style used when fontSmall is rebuilt during the banner.
     */
    private static int screenSizeClass;
    /**
     * Reused by getLayout, so every caller shares one array that each call overwrites.
     */
    private int[] panelSizes;
    /**
     * Menu arrays hold three header entries before the items: entry 0 is the key passed to
     * setSoftKeyLabels, and selectable items start at index 3.
     */
    private static final String[] mainMenu;
    private static final String[] cardMenu;
    private static String[] menuItems;
    /**
     * Index of the highlighted item in menuItems, kept between 3 and length - 1 with wrap-around
     * by updateScroll.
     */
    private static int menuSelected;
    /**
     * Number of menus pushed by setMenu mode 2; the stack arrays have room for three.
     */
    private static int menuStackDepth;
    private static String[][] menuStack;
    private static int[] menuStackSelection;
    /**
     * Pixels added to scrollOffset per updateScroll call; a key press sets it to a whole
     * itemHeight, so each move completes on the next call.
     */
    private static int scrollVelocity;
    /**
     * Height of the soft key bar, fontSmall height plus 6 once run() has chosen fonts, and 0
     * before that.
     */
    public static int softKeyHeight;
    private String listFont;
    private String listSelectedFont;
    /**
     * Pixel shift applied to every menu row during a scroll step; 0 when the list is at rest.
     */
    private int scrollOffset;
    /**
     * Vertical distance between menu rows, set by runMainMenu from the font height.
     */
    private int itemHeight;
    private int minListIndex;
    private int headerHeight;
    private int listHeight;
    private int minMenuIndex;
    private boolean scrolling;
    /**
     * What the last chosen main menu item asks for: 0 nothing, 1 verify a card, 2 upload a card;
     * run() reads it after runMainMenu returns.
     */
    private int menuAction;
    /**
     * Soft key captions drawn by drawSoftKeys; null leaves that side blank, and both null hides
     * the bar.
     */
    private String leftCommand;
    private String rightCommand;
    /**
     * Splash stage advanced every two seconds by loadAssets: 0 background only, 1 logo, 2 logo
     * with progress bar, 3 ends the splash loop.
     */
    private static int splashState;
    /**
     * Logo in three parts: imgMid centred, imgTop above it and imgBottom below; the dark top and
     * bottom parts are drawn while the logo is split open.
     */
    private static Image imgMid;
    private static Image imgTop;
    private static Image imgBottom;
    private static Image imgTopDark;
    private static Image imgBottomDark;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image arrowDown;
    /**
     * Alternate logo frames shown while bannerStep is 4, 5 and 6.
     */
    private static Image imgMid3;
    private static Image imgMid4;
    private static Image imgMid5;
    /**
     * Minimum field lengths checked in login step 1; the message text in drawContent states 6 as
     * well, so the two must change together.
     */
    private int userNameMinLen;
    private int passwordMinLen;
    /**
     * Half-gap in pixels between the logo halves that the animation moves currentOffset toward;
     * several draw methods reassign it every frame.
     */
    private static int targetOffset;
    /**
     * Frames to wait before updateTransition moves the offset; resetTransition sets it to 0.
     */
    private static int transitionDelay;
    /**
     * Current half-gap between the logo halves; screen loops act on keys only once it equals
     * targetOffset.
     */
    private static int currentOffset;
    /**
     * Direction of the logo animation: true closes it to 0, false opens it toward targetOffset.
     */
    private static boolean transitionIn;
    /**
     * Width of imgMid cached by drawTransition; drawCardList passes it to readCardTitle as the
     * title width limit.
     */
    private static int imageWidth;
    /**
     * Last cache slot filled by parseCardData, advanced round-robin within cacheSize.
     */
    private int cacheSlot;
    /**
     * Number of cached card images, between 1 and 6, set by computeCacheSize from free memory.
     */
    private int cacheSize;
    /**
     * Card images by cache slot; six entries match the upper bound of cacheSize.
     */
    private Image[] cardImages;
    /**
     * Number of card records indexed from cardData, grown by one after each upload.
     */
    private int cardCount;
    /**
     * Index in the login card list (cardIdOffset and the arrays beside it) of the card being shown
     * or just verified.
     */
    private int cardOnDisplay;
    /**
     * Cache slot, an index into cards and cardImages, holding the card now on screen.
     */
    private int imageOnDisplay;
    /**
     * Byte offset in cardData of the '%' that ends the card records; storeUploadedCard writes new
     * records there.
     */
    private int uploadPos;
    /**
     * Indices into the card arrays that pass the current filter; only the first filteredCount
     * entries are valid.
     */
    private int[] filteredCards;
    /**
     * CardEntry objects by cache slot; run() creates ten with listIndex -1 so lookups miss until a
     * slot is filled.
     */
    private CardEntry[] cards;
    /**
     * Status read from the login reply: 12 is success, 23 gives loginError 3, and an IOException
     * leaves 0.
     */
    private int loginResult;
    /**
     * Content length of the last fetchUrl reply, -1 when the server sent none; 0 is treated as
     * result 56 in runVerifyCard.
     */
    private int responseLength;
    /**
     * Read cursor shared by every parser in this class; each one sets it before reading and leaves
     * it just past what it consumed.
     */
    private int parsePos;
    /**
     * Byte offsets into cardData of each card's first and second fields, plus its type code; room
     * for 2000 cards.
     */
    private int[] cardIdOffset;
    private int[] cardTitleOffset;
    private int[] cardType;
    /**
     * Type codes stored in cardType, chosen by the first letter of the type field; 0 means no
     * letter matched.
     */
    private int filterCreature;
    private int filterAttack;
    private int filterLocation;
    private int filterBattlegear;
    private int filterMugic;
    /**
     * URL pieces joined into requests: base URL, page, command, then parameters.
     */
    private String localServerUrl;
    private String remoteServerUrl;
    private String authPage;
    private String productPage;
    private String cardUploadPage;
    private String loginQuery;
    private String uploadQuery;
    private String versionQuery;
    private String verifyQuery;
    private String userNameParam;
    private String passwordParam;
    private String playerKeyParam;
    private String mobileKeyParam;
    /**
     * Key read from the login reply and sent as PlayerKey or MobileKey with later requests.
     */
    private String sessionKey;
    /**
     * Size of responseBuffer, fixed when the class is initialised; a reply with a known length
     * larger than this cannot be read whole.
     */
    private static int bufferSize;
    /**
     * Holds the last fetchUrl reply: a status field, tagged card fields, then image bytes for
     * parseCardData.
     */
    private byte[] responseBuffer;
    /**
     * Set when the banner intro has finished; the code field is drawn only after that.
     */
    private static boolean bannerDone;
    /**
     * Frames counted in the prompt fade after bannerStep 40; the prompt stays while the value
     * derived from it is above 0.
     */
    private static int blinkCounter;
    /**
     * Step counter of the banner intro, advanced by updateTransition while the logo is closed and
     * by runVerifyCard.
     */
    private static int bannerStep;
    /**
     * Banner box geometry, recomputed from screenSizeClass at each paint before any widening is
     * applied.
     */
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int bannerTextY;
    /**
     * Grows by 1 per frame up to 16 once bannerStep exceeds 20; added to the base width, so the
     * box widens by at most 16 pixels.
     */
    private static int bannerSpeed;
    /**
     * Number of valid entries in filteredCards.
     */
    private int filteredCount;
    /**
     * Which card view runCardDetailView or runUploadResult is in, compared with modeBrowse,
     * modeDetail and modeImage, which hold 1, 2 and 3.
     */
    private int listMode;
    private int modeBrowse;
    private int modeDetail;
    private int modeImage;
    /**
     * Selected row, as an index into filteredCards.
     */
    private int listSelected;
    /**
     * Rows that fit between the logo and the bottom margin.
     */
    private int visibleRows;
    /**
     * Y of the first list row; centred vertically when every row fits.
     */
    private int listTop;
    /**
     * filteredCards index drawn in the first visible row; scrolling wraps it around the end of the
     * list.
     */
    private int listFirstRow;
    /**
     * Two lines of the selected card title drawn by drawCardDetail.
     */
    private String titleLine1;
    private String titleLine2;
    /**
     * Last allowed detailScroll, detailLineCount minus detailVisibleLines; negative when all lines
     * fit, which blocks scrolling down.
     */
    private int maxDetailScroll;
    private int detailScroll;
    /**
     * Detail text layout from loadCardInfo: first line y, bottom limit, line step, line count and
     * lines that fit.
     */
    private int detailY;
    private int detailBottom;
    private int detailLineHeight;
    private int detailLineCount;
    private int detailVisibleLines;
    /**
     * Detail lines for the card on screen; room for 50.
     */
    private String[] detailLines;
    /**
     * Game state flags read by hideNotify and runGameLoop; gameOver starts true in the static
     * initialiser.
     */
    private static boolean gameOver;
    private static boolean gameOverShown;
    private static boolean paused;
    private static final int[] keyCodeMap;
    private static final int[] bitMasks;
    /**
     * Lines for drawDialog during gameplay; a null entry ends the list.
     */
    private String[] statusMessages;
    /**
     * Row 1 gives drawDialog its fill, text and border colours in that order.
     */
    private static final int[][] colorPalette;
    /**
     * Login reply followed by 1000 spare bytes, where uploaded cards are appended.
     */
    private byte[] cardData;

    /**
     * Sets per-instance defaults only; fonts, images and cache entries are created in run(), which
     * must happen before drawing that uses them.
     */
    public ChaoticCanvas(Midlet midlet) {
        this.useRemoteServer = true;
        this.loginRefused = false;
        this.connectFailed = false;
        this.loadProgress = 0;
        this.filterType = 0;
        this.showImage = false;
        this.panelSizes = new int[2];
        this.scrollOffset = 0;
        this.minListIndex = 3;
        this.minMenuIndex = 3;
        this.scrolling = false;
        this.menuAction = 0;
        this.leftCommand = null;
        this.rightCommand = null;
        this.userNameMinLen = 6;
        this.passwordMinLen = 6;
        this.cacheSlot = 0;
        this.cacheSize = 0;
        this.cardImages = new Image[6];
        this.cardCount = 0;
        this.cardOnDisplay = 0;
        this.imageOnDisplay = 0;
        this.uploadPos = 0;
        // Capacity of 2000 cards matches the offset and type arrays below.
        this.filteredCards = new int[2000];
        this.parsePos = 0;
        this.cardIdOffset = new int[2000];
        this.cardTitleOffset = new int[2000];
        this.cardType = new int[2000];
        this.filterCreature = 1;
        this.filterAttack = 2;
        this.filterLocation = 3;
        this.filterBattlegear = 4;
        this.filterMugic = 5;
        this.localServerUrl = "http://10.100.52.30/";
        this.remoteServerUrl = "http://www.cardportal.example/";
        this.authPage = "AuthTerminal.aspx?";
        this.productPage = "ProductTerminal.aspx?";
        this.cardUploadPage = "CardUploadTerminal.aspx?";
        this.loginQuery = "com=mobilelogin";
        this.uploadQuery = "com=MobileUpload&CardCode=";
        this.versionQuery = "com=MobileGetVersion&Version=";
        this.verifyQuery = "com=MobileVerifyCode&Code=";
        this.userNameParam = "&UserName=";
        this.passwordParam = "&Password=";
        this.playerKeyParam = "&PlayerKey=";
        this.mobileKeyParam = "&MobileKey=";
        this.sessionKey = new String();
        // bufferSize was fixed by the static initialiser, so every instance gets a buffer of the
        // same size.
        this.responseBuffer = new byte[ChaoticCanvas.bufferSize];
        this.listFirstRow = 0;
        this.modeBrowse = 1;
        this.modeDetail = 2;
        this.modeImage = 3;
        this.maxDetailScroll = 0;
        this.detailScroll = 0;
        this.detailY = 0;
        this.detailBottom = 0;
        this.detailLineHeight = 0;
        this.detailLineCount = 0;
        this.detailVisibleLines = 0;
        this.detailLines = new String[50];
        this.statusMessages = new String[7];
        this.cardData = null;
        this.midlet = midlet;
    }

    /**
     * Progress rule: 0 resets, a positive value only raises the level, a negative value adds its
     * magnitude, and the result is capped at 100. At 40, setProgress(30) keeps 40 and
     * setProgress(-5) gives 45. Each call then waits while busy or hidden and paints one frame, so
     * a run of calls shows every step.
     */
    private void setProgress(final int n) {
        if (n >= 0) {
            if (n == 0 || n > this.loadProgress) {
                this.loadProgress = n;
            }
        } else {
            this.loadProgress -= n;
        }
        if (this.loadProgress > 100) {
            this.loadProgress = 100;
        }
        // Both flags are re-checked after every wake before the frame is painted.
        while (ChaoticCanvas.busy || super.hidden) {
            waitFor(super.pauseLock, super.pauseFlag, Integer.MAX_VALUE);
        }
        syncFrame(0L);
    }
    
    /**
     * Sets stopped and wakes both waiters so any loop blocked on pauseLock or repaintLock can see
     * the flag.
     */
    public final void shutdown() {
        super.stopped = true;
        notifyWaiter(super.pauseLock, super.pauseFlag);
        notifyWaiter(super.repaintLock, super.repaintFlag);
    }
    
    /**
     * Splits the view height 15 to 85: for a 208-pixel view the parts are 31 and 177, the second
     * being whatever the first leaves so they always sum to viewHeight.
     */
    protected final int[] getLayout() {
        this.panelSizes[0] = super.viewHeight * 15 / 100;
        this.panelSizes[1] = super.viewHeight - this.panelSizes[0];
        return this.panelSizes;
    }
    
    /**
     * Record 0 is the username and record 1 savedFlag; other record numbers read nothing. Any
     * exception passes through rethrow unchanged, which lets a checked IOException leave without a
     * throws clause.
     */
    public final void deserializeState(final int n, final DataInputStream dataInputStream) {
        try {
            switch (n) {
                case 0: {
                    this.username = dataInputStream.readUTF();
                    return;
                }
                case 1: {
                    ChaoticCanvas.savedFlag = dataInputStream.readBoolean();
                    return;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Writes the record deserializeState reads for the same number, so the two must change
     * together; an unknown number yields an empty array.
     */
    public final byte[] serializeState(final int n) {
        try {
            // Only the starting capacity; the stream grows if the data is longer.
            int n2 = 12;
            if (n == 0) {
                n2 = 8;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n2);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            switch (n) {
                case 0: {
                    dataOutputStream.writeUTF(this.username);
                    break;
                }
                case 1: {
                    dataOutputStream.writeBoolean(ChaoticCanvas.savedFlag);
                    break;
                }
            }
            // Bytes are taken before the streams close; closing a ByteArrayOutputStream keeps its
            // contents anyway.
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return byteArray;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public final void resetState() {
        ChaoticCanvas.savedFlag = false;
    }
    
    /**
     * Paints the background: one full fill, then five filled ellipses in two alternating colours,
     * each placed and sized as a fraction of a 176 by 208 layout. On a 352-pixel-wide view the
     * first ellipse is 430 wide, twice the 215 of the reference.
     */
    private static void drawBackground(final Graphics graphics) {
        final int n = -(1 * ChaoticCanvas.viewWidth) / 176;
        final int n2 = -(4 * ChaoticCanvas.viewHeight) / 208;
        final int n3 = 215 * ChaoticCanvas.viewWidth / 176;
        final int n4 = 215 * ChaoticCanvas.viewHeight / 208;
        final int n5 = -(18 * ChaoticCanvas.viewWidth) / 176;
        final int n6 = -(29 * ChaoticCanvas.viewHeight) / 208;
        final int n7 = 211 * ChaoticCanvas.viewWidth / 176;
        final int n8 = 211 * ChaoticCanvas.viewHeight / 208;
        final int n9 = 2 * ChaoticCanvas.viewWidth / 176;
        final int n10 = 2 * ChaoticCanvas.viewHeight / 208;
        final int n11 = 169 * ChaoticCanvas.viewWidth / 176;
        final int n12 = 169 * ChaoticCanvas.viewHeight / 208;
        final int n13 = 25 * ChaoticCanvas.viewWidth / 176;
        final int n14 = 37 * ChaoticCanvas.viewHeight / 208;
        final int n15 = 120 * ChaoticCanvas.viewWidth / 176;
        final int n16 = 120 * ChaoticCanvas.viewHeight / 208;
        final int n17 = 59 * ChaoticCanvas.viewWidth / 176;
        final int n18 = 62 * ChaoticCanvas.viewHeight / 208;
        final int n19 = 51 * ChaoticCanvas.viewWidth / 176;
        final int n20 = 51 * ChaoticCanvas.viewHeight / 208;
        final int n21 = 9768979;
        final int n22 = 11408407;
        graphics.setColor(n21);
        graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
        graphics.setColor(n22);
        graphics.fillArc(n, n2, n3, n4, 0, 360);
        graphics.setColor(n21);
        graphics.fillArc(n5, n6, n7, n8, 0, 360);
        graphics.setColor(n22);
        graphics.fillArc(n9, n10, n11, n12, 0, 360);
        graphics.setColor(n21);
        graphics.fillArc(n13, n14, n15, n16, 0, 360);
        graphics.setColor(n22);
        graphics.fillArc(n17, n18, n19, n20, 0, 360);
    }
    
    /**
     * Paints the screen super.active names: 14 loading over the logo, 7 login, 8 code entry with
     * banner, 15 card copies, 12 card text, 10 card image, 13 card list, 3 menu, 9 code panel, 6
     * and 5 loading, 2 splash, 1 dialog, 4 gameplay. An exception is printed and the clip still
     * reset, so one bad frame does not stop later ones.
     */
    public final void drawContent(final Graphics graphics) {
        try {
            switch (super.active) {
                // Pins both offsets to 20 so the halves stay parted by a fixed gap with no
                // animation.
                case 14: {
                    ChaoticCanvas.targetOffset = 20;
                    ChaoticCanvas.currentOffset = 20;
                    drawTransition(graphics, true);
                    FontHelper.setFont(ChaoticCanvas.fontSmall);
                    textRenderer.drawText(graphics, "Loading...", ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 7: {
                    FontHelper.setFont(ChaoticCanvas.fontSmall);
                    final int rowHeight = FontHelper.getHeight();
                    // n3 is a five-row panel plus 28, used here only for the logo gap, and n4 the
                    // three-row message box: with a 12-pixel font these are 88 and 58, giving a
                    // target offset of 60.
                    final int n3 = rowHeight * 5 + 8 + 20;
                    final int n4 = rowHeight * 3 + 22;
                    final int n5 = ChaoticCanvas.viewHeight / 2 - 64;
                    final int n6 = ChaoticCanvas.viewWidth - ChaoticCanvas.viewWidth / 8;
                    final int n7 = (ChaoticCanvas.viewWidth - n6) / 2;
                    if (ChaoticCanvas.imgMid != null) {
                        ChaoticCanvas.targetOffset = n3 / 2 + 16;
                        drawTransition(graphics, true);
                    } else {
                        graphics.setColor(15729938);
                        graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                    }
                    // Prompt and fields appear only once the logo has finished opening.
                    if (ChaoticCanvas.currentOffset == ChaoticCanvas.targetOffset) {
                        final int n9 = n5 + 4;
                        textRenderer.drawText(graphics, "Please Enter", ChaoticCanvas.viewWidth / 2, n9, Graphics.TOP | Graphics.HCENTER);
                        // Ten wide letters set a field width that fits a ten-character entry.
                        final String s = "WWWWWWWWWW";
                        final int width = FontHelper.getWidth(s);
                        final int n10 = ChaoticCanvas.viewWidth / 2 - width / 2;
                        // The username field sits two rows plus 6 pixels below the prompt, and the
                        // password field two rows plus 12 below that.
                        final int n11 = n9 + (rowHeight + 4 + rowHeight + 2);
                        this.usernameField.draw(graphics, "wht9n", n10, n11, width, this.focusIndex == 0);
                        this.passwordField.draw(graphics, "wht9n", n10, n11 + (rowHeight * 2 + 12), width, this.focusIndex == 1);
                        // Step 4 shows a message box at the bottom of the view with lines chosen
                        // by loginError; each line moves the text down a row plus 3.
                        if (this.loginStep == 4) {
                            final int n12 = ChaoticCanvas.viewHeight - n4 - 1;
                            graphics.setColor(4210752);
                            graphics.fillRect(n7, n12, n6, n4);
                            graphics.setColor(16777215);
                            graphics.drawRect(n7, n12, n6, n4);
                            int n13 = n12 + 2;
                            if (this.loginError == 0) {
                                textRenderer.drawText(graphics, "Login Successful", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                                n13 += rowHeight + 3;
                            }
                            if (this.loginError == 1) {
                                textRenderer.drawText(graphics, "Username must be at", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                                n13 += rowHeight + 3;
                                textRenderer.drawText(graphics, "least 6 characters", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (this.loginError == 2) {
                                textRenderer.drawText(graphics, "Password must be at", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                                n13 += rowHeight + 3;
                                textRenderer.drawText(graphics, "least 6 characters", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (this.loginError == 3) {
                                textRenderer.drawText(graphics, "Incorrect entry", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                                n13 += rowHeight + 3;
                                textRenderer.drawText(graphics, "try again", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (this.loginError == 4) {
                                textRenderer.drawText(graphics, "Incorrect entry", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                                n13 += rowHeight + 3;
                                textRenderer.drawText(graphics, "try again", ChaoticCanvas.viewWidth / 2, n13 + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            // The OK prompt sits a row plus 6 below the last message line.
                            textRenderer.drawText(graphics, "Press OK to continue", ChaoticCanvas.viewWidth / 2, n13 + (rowHeight + 6) + 4, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Soft keys are hidden while the message box is up.
                        if (this.loginStep != 4) {
                            this.drawSoftKeys(graphics);
                            break;
                        }
                    }
                    break;
                }
                // Banner geometry is reset from the size class each frame before widening, so the
                // widening does not accumulate: a small screen's 90-pixel box becomes at most 106
                // wide, shifted left by 8.
                case 8: {
                    FontHelper.setFont(this.fontTiny);
                    final int n15 = FontHelper.getHeight();
                    final int n16 = n15 * 3 + 22;
                    drawTransition(graphics, true);
                    if (ChaoticCanvas.currentOffset == ChaoticCanvas.targetOffset) {
                        FontHelper.setFont(ChaoticCanvas.fontSmall);
                        final int height = FontHelper.getHeight();
                        if (ChaoticCanvas.screenSizeClass == 0) {
                            ChaoticCanvas.bannerWidth = 90;
                            ChaoticCanvas.bannerHeight = 18;
                        }
                        else if (ChaoticCanvas.screenSizeClass == 1) {
                            ChaoticCanvas.bannerWidth = 109;
                            ChaoticCanvas.bannerHeight = 21;
                        }
                        else {
                            ChaoticCanvas.bannerWidth = 147;
                            ChaoticCanvas.bannerHeight = 29;
                        }
                        ChaoticCanvas.bannerX = ChaoticCanvas.centerX - ChaoticCanvas.bannerWidth / 2;
                        ChaoticCanvas.bannerTextY = (ChaoticCanvas.bannerY = ChaoticCanvas.centerY - ChaoticCanvas.bannerHeight / 2) + ChaoticCanvas.bannerHeight / 2 - height / 2 + 1;
                        // Steps 4 to 6 show alternate logo frames; after step 6 a bordered box is
                        // drawn where the field will go.
                        if (ChaoticCanvas.bannerStep == 4) {
                            graphics.drawImage(ChaoticCanvas.imgMid3, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        else if (ChaoticCanvas.bannerStep == 5) {
                            graphics.drawImage(ChaoticCanvas.imgMid4, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        else if (ChaoticCanvas.bannerStep == 6) {
                            graphics.drawImage(ChaoticCanvas.imgMid5, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        else if (ChaoticCanvas.bannerStep > 6) {
                            if (ChaoticCanvas.bannerStep > 20) {
                                if (ChaoticCanvas.bannerSpeed < 16) {
                                    ++ChaoticCanvas.bannerSpeed;
                                }
                                ChaoticCanvas.bannerX -= ChaoticCanvas.bannerSpeed / 2;
                                ChaoticCanvas.bannerWidth += ChaoticCanvas.bannerSpeed;
                            }
                            graphics.setColor(0);
                            graphics.fillRect(ChaoticCanvas.bannerX, ChaoticCanvas.bannerY, ChaoticCanvas.bannerWidth, ChaoticCanvas.bannerHeight);
                            graphics.setColor(12632256);
                            graphics.drawRect(ChaoticCanvas.bannerX, ChaoticCanvas.bannerY, ChaoticCanvas.bannerWidth, ChaoticCanvas.bannerHeight);
                        }
                        // The prompt is drawn only while the intro runs, starting after step 10.
                        if (!ChaoticCanvas.bannerDone && ChaoticCanvas.bannerStep > 10) {
                            final StringBuffer sb = new StringBuffer();
                            String s2 = "Enter the Code";
                            final int n17 = ChaoticCanvas.centerX - FontHelper.getWidth("Enter the Code") / 2;
                            sb.append(s2);
                            final int length = sb.length();
                            // the prompt is typed out one character per step
                            if (length > ChaoticCanvas.bannerStep - 10) {
                                // With bannerStep 15 the prompt is cut to its first five
                                // characters.
                                sb.delete(ChaoticCanvas.bannerStep - 10, length);
                                s2 = sb.toString();
                            }
                            // Before step 30 the prompt is steady; from 30 to 39 it hides on every
                            // fourth tick; at exactly 40 nothing is drawn; after 40 it fades out.
                            if (ChaoticCanvas.bannerStep < 30) {
                                textRenderer.drawText(graphics, s2, n17, ChaoticCanvas.bannerTextY, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (ChaoticCanvas.bannerStep < 40 && (super.tick & 0x3) != 0x0) {
                                textRenderer.drawText(graphics, s2, n17, ChaoticCanvas.bannerTextY, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (ChaoticCanvas.bannerStep > 40) {
                                ++ChaoticCanvas.blinkCounter;
                                // The derived value falls by 2236962 per frame: after seven frames
                                // it is 1118482 and the prompt still shows, after eight it is
                                // clamped to 0 and the prompt stops.
                                int blinkColor = 16777216 - ChaoticCanvas.blinkCounter * 2236962;
                                if (blinkColor < 0) {
                                    blinkColor = 0;
                                }
                                if (blinkColor != 0) {
                                    // fontSmall is rebuilt with the same style and colour run()
                                    // gave it for this size class before the prompt is drawn.
                                    textRenderer.unloadFont(ChaoticCanvas.fontSmall);
                                    if (ChaoticCanvas.screenSizeClass == 0) {
                                        textRenderer.defineFont(ChaoticCanvas.fontSmall, 1, 16777215, 0);
                                    }
                                    else if (ChaoticCanvas.screenSizeClass == 1) {
                                        textRenderer.defineFont(ChaoticCanvas.fontSmall, 0, 16777215, 0);
                                    }
                                    else {
                                        textRenderer.defineFont(ChaoticCanvas.fontSmall, 3, 16777215, 0);
                                    }
                                    FontHelper.setFont(ChaoticCanvas.fontSmall);
                                    textRenderer.drawText(graphics, s2, n17, ChaoticCanvas.bannerTextY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        // After the intro the code field is drawn inside the banner box at its
                        // current position and width.
                        if (ChaoticCanvas.bannerDone) {
                            final int n18 = ChaoticCanvas.viewWidth - ChaoticCanvas.viewWidth / 8;
                            final int n19 = (ChaoticCanvas.viewWidth - n18) / 2;
                            final String s3 = "WWWWWWWWWWWW";
                            FontHelper.getWidth(s3);
                            this.codeField.draw(graphics, this.fontNormal, ChaoticCanvas.bannerX + 2, ChaoticCanvas.bannerY + 2, ChaoticCanvas.bannerWidth, this.focusIndex == 0);
                            // Step 0 adds a header strip at the top of the view, switching to
                            // fontSmall for it and back to fontTiny after.
                            if (this.verifyStep == 0) {
                                final int n20 = n15 + 8;
                                final int n21 = ChaoticCanvas.viewWidth - 4;
                                graphics.setColor(0);
                                graphics.fillRect(ChaoticCanvas.viewWidth / 2 - n21 / 2, 0, n21, n20);
                                graphics.setColor(16777215);
                                graphics.drawRect(ChaoticCanvas.viewWidth / 2 - n21 / 2, 0, n21, n20);
                                FontHelper.setFont(ChaoticCanvas.fontSmall);
                                textRenderer.drawText(graphics, "Single Card Codes Only", ChaoticCanvas.viewWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
                                FontHelper.setFont(this.fontTiny);
                            }
                            // Step 4 shows the result box 40 pixels below the centre, with lines
                            // chosen by verifyError.
                            if (this.verifyStep == 4) {
                                int n22 = ChaoticCanvas.viewHeight / 2 + 40;
                                graphics.setColor(4210752);
                                graphics.fillRect(n19, n22, n18, n16);
                                graphics.setColor(16777215);
                                graphics.drawRect(n19, n22, n18, n16);
                                n22 += 2;
                                if (this.verifyError == 0) {
                                    textRenderer.drawText(graphics, "Verify Successful", ChaoticCanvas.viewWidth / 2, n22 + 4, Graphics.TOP | Graphics.HCENTER);
                                    n22 += n15 + 3;
                                }
                                if (this.verifyError == 1) {
                                    textRenderer.drawText(graphics, "Card Code must be", ChaoticCanvas.viewWidth / 2, n22 + 4, Graphics.TOP | Graphics.HCENTER);
                                    n22 += n15 + 3;
                                    textRenderer.drawText(graphics, "12 characters", ChaoticCanvas.viewWidth / 2, n22 + 4, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (this.verifyError == 2) {
                                    textRenderer.drawText(graphics, "Card Code incorrect", ChaoticCanvas.viewWidth / 2, n22 + 4, Graphics.TOP | Graphics.HCENTER);
                                    n22 += n15 + 3;
                                    textRenderer.drawText(graphics, "try again", ChaoticCanvas.viewWidth / 2, n22 + 4, Graphics.TOP | Graphics.HCENTER);
                                }
                                textRenderer.drawText(graphics, "Press OK to continue", ChaoticCanvas.viewWidth / 2, n22 + (n15 + 6) + 4, Graphics.TOP | Graphics.HCENTER);
                            }
                            this.drawSoftKeys(graphics);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 15: {
                    drawCardDetail(graphics);
                    break;
                }
                case 12: {
                    drawCardInfo(graphics);
                    break;
                }
                case 10: {
                    drawBackground(graphics);
                    // The image is found through the cache slot stored in the CardEntry, not
                    // through imageOnDisplay directly.
                    final int imageIndex = this.cards[this.imageOnDisplay].index;
                    if (this.cardImages[imageIndex] != null) {
                        graphics.drawImage(this.cardImages[imageIndex], ChaoticCanvas.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                    this.drawSoftKeys(graphics);
                    break;
                }
                case 13: {
                    drawCardList(graphics);
                    break;
                }
                case 3: {
                    drawList(graphics);
                    break;
                }
                case 9: {
                    // Code entry panel over the logo, or over a plain fill when no logo image is
                    // loaded.
                    if (ChaoticCanvas.imgMid != null) {
                        drawSplash(graphics);
                    }
                    else {
                        graphics.setColor(15729938);
                        graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                    }
                    FontHelper.setFont(ChaoticCanvas.fontSmall);
                    final int n23 = FontHelper.getHeight();
                    final int n26 = n23 * 5 + 8 + 20;
                    final int n27 = n23 * 3 + 22;
                    int n28;
                    // The panel area is panel plus message box plus a fifth of the height, capped
                    // at the view height and centred: with viewHeight 208 and a 12-pixel font it
                    // is 88 + 58 + 41 = 187, starting at y 10.
                    if ((n28 = n26 + n27 + ChaoticCanvas.viewHeight / 5) > ChaoticCanvas.viewHeight) {
                        n28 = ChaoticCanvas.viewHeight;
                    }
                    final int n29 = (ChaoticCanvas.viewHeight - n28) / 2;
                    final int n30 = ChaoticCanvas.viewWidth - ChaoticCanvas.viewWidth / 8;
                    final int n31 = (ChaoticCanvas.viewWidth - n30) / 2;
                    graphics.setColor(4210752);
                    graphics.fillRect(n31, n29, n30, n26);
                    graphics.setColor(16777215);
                    graphics.drawRect(n31, n29, n30, n26);
                    final int n32 = n29 + 4;
                    textRenderer.drawText(graphics, "Please Enter:", ChaoticCanvas.viewWidth / 2, n32, Graphics.TOP | Graphics.HCENTER);
                    final String s4 = "WWWWWWWWWWWW";
                    this.codeField.draw(graphics, "wht9n", ChaoticCanvas.viewWidth / 2 - FontHelper.getWidth(s4) / 2, n32 + (n23 + 4 + n23 + 2), FontHelper.getWidth(s4), this.focusIndex == 0);
                    // The message box only appears at verify step 4, placed at the bottom of that
                    // area.
                    if (this.verifyStep != 4) {
                        break;
                    }
                    final int n33 = n29 + n28 - n27 - 1;
                    graphics.setColor(4210752);
                    graphics.fillRect(n31, n33, n30, n27);
                    graphics.setColor(16777215);
                    graphics.drawRect(n31, n33, n30, n27);
                    int n34 = n33 + 2;
                    if (this.verifyError == 0) {
                        textRenderer.drawText(graphics, "Upload Successful", ChaoticCanvas.viewWidth / 2, n34 + 4, Graphics.TOP | Graphics.HCENTER);
                        n34 += n23 + 3;
                    }
                    if (this.verifyError == 1) {
                        textRenderer.drawText(graphics, "Card Code must be", ChaoticCanvas.viewWidth / 2, n34 + 4, Graphics.TOP | Graphics.HCENTER);
                        n34 += n23 + 3;
                        textRenderer.drawText(graphics, "12 characters", ChaoticCanvas.viewWidth / 2, n34 + 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.verifyError == 2) {
                        textRenderer.drawText(graphics, "Card Code incorrect", ChaoticCanvas.viewWidth / 2, n34 + 4, Graphics.TOP | Graphics.HCENTER);
                        n34 += n23 + 3;
                        textRenderer.drawText(graphics, "try again", ChaoticCanvas.viewWidth / 2, n34 + 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    textRenderer.drawText(graphics, "Press OK to continue", ChaoticCanvas.viewWidth / 2, n34 + (n23 + 6) + 4, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 6: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                    FontHelper.setFont(ChaoticCanvas.fontSmall);
                    textRenderer.drawText(graphics, "Loading...", ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 5: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                    // A 100-pixel outline with a filled part loadProgress pixels wide, two thirds
                    // down the buffer.
                    final int n35 = (ChaoticCanvas.bufferHeight << 1) / 3;
                    graphics.setColor(16711680);
                    graphics.fillRect(ChaoticCanvas.viewWidth / 2 - 50, n35, this.loadProgress, 5);
                    graphics.setColor(16777215);
                    graphics.drawRect(ChaoticCanvas.viewWidth / 2 - 50, n35, 100, 5);
                    break;
                }
                case 2: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                    // splashState picks the stage: 0 background, 1 logo, 2 and 3 logo with the
                    // loading panel.
                    switch (ChaoticCanvas.splashState) {
                        case 2:
                        case 3: {
                            drawSplash(graphics);
                            // The panel is 116 by 41 around the text, with the bar 3 pixels under
                            // the text baseline.
                            int n41 = ChaoticCanvas.viewHeight - 30;
                            graphics.setColor(0);
                            graphics.fillRect(ChaoticCanvas.viewWidth / 2 - 50 - 8, n41 - 18, 116, 41);
                            graphics.setColor(16777215);
                            graphics.drawRect(ChaoticCanvas.viewWidth / 2 - 50 - 8, n41 - 18, 116, 41);
                            FontHelper.setFont(ChaoticCanvas.fontSmall);
                            textRenderer.drawText(graphics, "Loading...", ChaoticCanvas.viewWidth / 2, n41, Graphics.BOTTOM | Graphics.HCENTER);
                            n41 += 3;
                            graphics.setColor(16711680);
                            graphics.fillRect(ChaoticCanvas.viewWidth / 2 - 50, n41, this.loadProgress, 5);
                            graphics.setColor(16777215);
                            graphics.drawRect(ChaoticCanvas.viewWidth / 2 - 50, n41, 100, 5);
                            break;
                        }
                        case 1: {
                            drawSplash(graphics);
                            break;
                        }
                        case 0: {
                            drawBackground(graphics);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    // Background, then the card image when showImage is set, then the dialog and
                    // soft keys on top.
                    drawBackground(graphics);
                    if (this.showImage) {
                        final int imageIndex2 = this.cards[this.imageOnDisplay].index;
                        if (this.cardImages[imageIndex2] != null) {
                            graphics.drawImage(this.cardImages[imageIndex2], ChaoticCanvas.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    drawDialog(graphics);
                    this.drawSoftKeys(graphics);
                    break;
                }
                case 4: {
                    // Paused gameplay shows the menu wheel; otherwise a placeholder title and,
                    // when statusMessages has a first line, a dialog of those lines.
                    if (!ChaoticCanvas.paused) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ChaoticCanvas.bufferWidth, ChaoticCanvas.bufferHeight);
                        graphics.setColor(0);
                        FontHelper.setFont(ChaoticCanvas.fontSmallHighlight);
                        textRenderer.drawText(graphics, "Gameplay", ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.BASELINE | Graphics.HCENTER);
                        if (this.statusMessages[0] != null) {
                            drawDialog(graphics, this.statusMessages, 1);
                        }
                        graphics.setClip(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
                        break;
                    }
                    this.drawList(graphics);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The clip is reset after every state, even after an exception.
        graphics.setClip(0, 0, ChaoticCanvas.viewWidth, ChaoticCanvas.viewHeight);
    }

    /**
     * Only when gameplay (state 4) is hidden while not over and not paused, it resets the menu
     * scroll state and picks list fonts, falling back to blk9n for any font name that is not
     * defined.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (super.active == 4 && !ChaoticCanvas.gameOver && !ChaoticCanvas.paused) {
            this.scrolling = false;
            this.itemHeight = 22;
            this.scrollOffset = 0;
            this.listFont = FontHelper.isDefined(this.fontNormal) ? this.fontNormal : "blk9n";
            this.listSelectedFont = FontHelper.isDefined(this.fontHighlight) ? this.fontHighlight : "blk9n";
            this.headerHeight = ((Image) null).getHeight();
            this.listHeight = ChaoticCanvas.bufferHeight - this.headerHeight;
            ChaoticCanvas.paused = true;
        }
    }

    /**
     * One menu step per key press: a press sets the velocity to one itemHeight, the next call adds
     * it, reaches the threshold, moves the selection and stops. On mainMenu, items 3 to 6, a down
     * step from 6 wraps to 3 and an up step from 3 wraps to 6. Keys are read only when no step is
     * in progress.
     */
    private void updateScroll() {
        this.scrollOffset += ChaoticCanvas.scrollVelocity;
        if (this.scrollOffset >= this.itemHeight) {
            ChaoticCanvas.scrollVelocity = 0;
            this.scrollOffset = 0;
            --ChaoticCanvas.menuSelected;
            if (ChaoticCanvas.menuSelected < 3) {
                ChaoticCanvas.menuSelected = ChaoticCanvas.menuItems.length - 1;
            }
        } else if (this.scrollOffset <= -this.itemHeight) {
            ChaoticCanvas.scrollVelocity = 0;
            this.scrollOffset = 0;
            ++ChaoticCanvas.menuSelected;
            if (ChaoticCanvas.menuSelected > ChaoticCanvas.menuItems.length - 1) {
                ChaoticCanvas.menuSelected = 3;
            }
        }
        if (ChaoticCanvas.scrollVelocity == 0) {
            if (this.keyInput.downKey.takePresses() > 0) {
                ChaoticCanvas.scrollVelocity = -this.itemHeight;
            } else if (this.keyInput.upKey.takePresses() > 0) {
                ChaoticCanvas.scrollVelocity = this.itemHeight;
            }
        }
    }

    /**
     * Copies item n into the reused buffer and sets its font; the highlight font goes only to the
     * selected item and only while no scroll step is in progress.
     */
    private void fillListItem(int n, final StringBuffer sb) {
        final String s = ChaoticCanvas.menuItems[n];
        sb.delete(0, sb.length());
        sb.append(s);
        FontHelper.setFont(this.listFont);
        if (this.scrollOffset == 0 && n == ChaoticCanvas.menuSelected) {
            FontHelper.setFont(this.listSelectedFont);
        }
    }
    
    /**
     * Draws the menu as a wheel around the selected item: rows below it wrap from the last item to
     * index 3 until the list bottom, rows above wrap the other way until the list top. With four
     * items 20 pixels apart from y 60 and item 5 selected, items 3 to 6 land at 70, 90, 110 and
     * 130. Only the logo is drawn until the animation ends.
     */
    private void drawList(final Graphics graphics) {
        drawBackground(graphics);
        // At least one row is used for layout, even for an empty menu.
        final int n = ChaoticCanvas.menuItems.length - 3;
        int n2 = 1;
        if (n > 1) {
            n2 = n;
        }
        final int top = this.headerHeight + (this.listHeight - n2 * this.itemHeight) / 2;
        final int bottom = top + n2 * this.itemHeight;
        // The logo opening depends on where the list starts: 15 pixels past the distance from the
        // list top to the centre.
        ChaoticCanvas.targetOffset = ChaoticCanvas.viewHeight / 2 - top + 15;
        drawTransition(graphics, true);
        if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
            return;
        }
        final int n10 = top + (ChaoticCanvas.menuSelected - 3) * this.itemHeight + this.itemHeight / 2;
        int n11 = n10 + this.scrollOffset;
        final StringBuffer sb = new StringBuffer(20);
        int n12 = ChaoticCanvas.menuSelected;
        while (n11 < bottom) {
            if (n12 >= n + 3) {
                n12 = 3;
            }
            this.fillListItem(n12, sb);
            textRenderer.drawText(graphics, sb.toString(), centerX, n11 - FontHelper.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            n11 += this.itemHeight;
            ++n12;
        }
        int n13 = n10 + this.scrollOffset - this.itemHeight;
        int n14 = ChaoticCanvas.menuSelected - 1;
        while (n13 > top) {
            if (n14 < 3) {
                n14 = n + 3 - 1;
            }
            this.fillListItem(n14, sb);
            textRenderer.drawText(graphics, sb.toString(), centerX, n13 - FontHelper.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            n13 -= this.itemHeight;
            --n14;
        }
        graphics.setClip(0, 0, ChaoticCanvas.bufferWidth, ChaoticCanvas.bufferHeight);
        this.drawSoftKeys(graphics);
    }

    /**
     * Clears both captions, then tests the key by prefix against each case in turn, so a later
     * match overwrites an earlier one and a key matching nothing, such as none or mainMenu's Main,
     * hides the bar. cardMenu's View Cards gives a left Main key, which runMainMenu treats as
     * leaving the menu.
     */
    private void setSoftKeyLabels(final String s) {
        this.leftCommand = null;
        this.rightCommand = null;
        if (s.startsWith("Help")) {
            this.rightCommand = "Help";
        }
        if (s.startsWith("View Cards")) {
            this.leftCommand = "Main";
        }
        if (s.startsWith("Sort")) {
            this.leftCommand = "Sort";
        }
        if (s.startsWith("Verify Card")) {
            this.rightCommand = "Main";
        }
        if (s.startsWith("Back")) {
            this.leftCommand = "Back";
        }
        if (s.startsWith("List")) {
            this.leftCommand = "List";
            this.rightCommand = "Info";
        }
        if (s.startsWith("mdata")) {
            this.leftCommand = "Main";
            this.rightCommand = "Info";
        }
        if (s.startsWith("vdata")) {
            this.leftCommand = "Verify";
            this.rightCommand = "Info";
        }
        if (s.startsWith("vimg")) {
            this.leftCommand = "Verify";
            this.rightCommand = "Image";
        }
        if (s.startsWith("mimg")) {
            this.leftCommand = "Main";
            this.rightCommand = "Image";
        }
        if (s.startsWith("YesNo")) {
            this.leftCommand = "Yes";
            this.rightCommand = "No";
        }
        if (s.startsWith("Data")) {
            this.leftCommand = "List";
            this.rightCommand = "Image";
        }
    }
    
    /**
     * Mode 0 shows a root menu and empties the stack, 1 replaces the current menu without pushing,
     * 2 pushes the current menu and selection then shows the new one, 3 pops back and restores the
     * saved selection. The stack holds three entries, so pushes need matching pops. Every mode
     * switches to the menu screen and resets the soft keys from entry 0 of the resulting menu.
     */
    private void setMenu(final String[] array, final int n) {
        super.active = 3;
        switch (n) {
            case 1: {
                ChaoticCanvas.menuItems = array;
                ChaoticCanvas.menuSelected = 3;
                break;
            }
            case 2: {
                ChaoticCanvas.menuStack[ChaoticCanvas.menuStackDepth] = ChaoticCanvas.menuItems;
                ChaoticCanvas.menuStackSelection[ChaoticCanvas.menuStackDepth] = ChaoticCanvas.menuSelected;
                ++ChaoticCanvas.menuStackDepth;
                ChaoticCanvas.menuItems = array;
                ChaoticCanvas.menuSelected = 3;
                break;
            }
            case 3: {
                --ChaoticCanvas.menuStackDepth;
                ChaoticCanvas.menuItems = ChaoticCanvas.menuStack[ChaoticCanvas.menuStackDepth];
                ChaoticCanvas.menuSelected = ChaoticCanvas.menuStackSelection[ChaoticCanvas.menuStackDepth];
                break;
            }
            case 0: {
                ChaoticCanvas.menuItems = array;
                ChaoticCanvas.menuSelected = 3;
                ChaoticCanvas.menuStackDepth = 0;
                break;
            }
        }
        this.setSoftKeyLabels(ChaoticCanvas.menuItems[0]);
    }

    /**
     * Reads from parsePos up to the next '^', dropping bytes below 32, and leaves parsePos after
     * the '^'; the buffer must hold a '^' ahead of the cursor.
     */
    private String readString(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        while (array[this.parsePos] != 94) {
            if (array[this.parsePos] >= 32) {
                sb.append((char) array[this.parsePos]);
            }
            ++this.parsePos;
        }
        ++this.parsePos;
        return sb.toString();
    }
    
    /**
     * Menu loop: builds the main menu, then each frame polls keys and scrolls, acting on choices
     * only once the logo has settled. It ends on the card menu's left Main key, on Exit, when a
     * choice sets menuAction, or when stopped, and always returns null; run() reads menuAction
     * afterwards.
     */
    private String runMainMenu(final boolean b) {
        this.scrolling = false;
        this.listFont = this.fontNormal;
        this.listSelectedFont = this.fontHighlight;
        this.keyInput.clear(3);
        this.setMenu(ChaoticCanvas.mainMenu, 0);
        this.headerHeight = 0;
        this.listHeight = ChaoticCanvas.bufferHeight - this.headerHeight;
        // Rows are the font height plus 69 percent plus 1: a 12-pixel font gives 12 + 8 + 1 = 21.
        this.itemHeight = FontHelper.getHeight() + FontHelper.getHeight() * 69 / 100 + 1;
        this.scrollOffset = 0;
        super.bgColor = 4210752;
        super.active = 3;
        super.borderDirty = true;
        resetTransition();
        while (!super.stopped) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            this.updateScroll();
            // While the logo animates, keys are still polled and scrolling still runs, but no
            // choice is taken.
            if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
                updateTransition(ChaoticCanvas.transitionIn);
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
            else {
                if (this.leftCommand != null && this.keyInput.softLeft.takePresses() != 0 && this.leftCommand.startsWith("Main")) {
                    break;
                }
                // Select and clear both act on the highlighted item, whose label is matched by
                // prefix below.
                if (this.keyInput.selectKey.takePresses() != 0 || this.keyInput.clearKey.takePresses() != 0) {
                    final String s = ChaoticCanvas.menuItems[ChaoticCanvas.menuSelected];
                    if (s.startsWith("View Cards")) {
                        // View Cards pushes the card menu so Back can pop to the main menu.
                        this.setMenu(ChaoticCanvas.cardMenu, 2);
                        resetTransition();
                    }
                    // menuAction is cleared on every choice, then set by Verify Card or Upload
                    // Card.
                    this.menuAction = 0;
                    if (s.startsWith("Verify Card")) {
                        this.menuAction = 1;
                    }
                    if (s.startsWith("Upload Card")) {
                        this.menuAction = 2;
                    }
                    // Help shows /txt/help.txt in a dialog with a Back key, or a fallback line
                    // when the resource cannot be read, then clears the soft keys.
                    if (s.startsWith("Help")) {
                        String string = null;
                        try {
                            string = new String(this.readResourceBytes("/txt/help.txt", 512));
                        }
                        catch (IOException ex4) {
                            string = "Can't read text file";
                        }
                        this.setSoftKeyLabels("Back");
                        showDialog("Help", string, false, null, "Back", 0);
                        this.setSoftKeyLabels("none");
                    }
                    // Each type item lists cards of that type; runCardList returns to the card
                    // menu itself.
                    if (s.startsWith("All")) {
                        this.runCardList(0);
                    }
                    if (s.startsWith("Creature")) {
                        this.runCardList(this.filterCreature);
                    }
                    if (s.startsWith("Attack")) {
                        this.runCardList(this.filterAttack);
                    }
                    if (s.startsWith("Location")) {
                        this.runCardList(this.filterLocation);
                    }
                    if (s.startsWith("Battlegear")) {
                        this.runCardList(this.filterBattlegear);
                    }
                    if (s.startsWith("Mugic")) {
                        this.runCardList(this.filterMugic);
                    }
                    // Exit shows a short notice, then asks the midlet to destroy itself and leaves
                    // the loop.
                    if (s.startsWith("Exit")) {
                        showDialog("Exiting", "Exiting...", true, null, null, 10);
                        this.midlet.destroyApp(false);
                        this.midlet.notifyDestroyed();
                        break;
                    }
                    // A verify or upload choice leaves the loop so run() can move to that screen.
                    if (this.menuAction != 0) {
                        break;
                    }
                    if (s.startsWith("MAIN MENU")) {
                        this.setMenu(ChaoticCanvas.mainMenu, 0);
                    }
                }
                else if (this.keyInput.softRight.takePresses() != 0) {
                    // The string returned by Helpers.padding() decides whether the right key pops
                    // a submenu or asks to confirm exit.
                    if (Helpers.padding().startsWith("Back")) {
                        this.setMenu(null, 3);
                    }
                    else if (Helpers.padding().startsWith("Exit") && showDialog("Exit", "\nAre you sure you want to exit the application?", true, "Yes", "No", 0) == 0) {
                        showDialog("Exiting", "\n\n\nExiting...", true, null, null, 10);
                        this.midlet.destroyApp(false);
                        this.midlet.notifyDestroyed();
                        break;
                    }
                }
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
        }
        // The screen is set to state 0 and memory collected before returning.
        super.active = 0;
        collectGarbageIf(true);
        return null;
    }

    /**
     * Draws the bar only when at least one caption is set. Captions sit an arrow width plus 12
     * pixels in from each edge: with an 8-pixel arrow the left caption starts at x 20. arrowLeft
     * sizes both sides and must have been loaded by loadAssets.
     */
    private void drawSoftKeys(final Graphics graphics) {
        if (this.leftCommand == null && this.rightCommand == null) {
            return;
        }
        final int n = 4 + this.arrowLeft.getWidth() + 4;
        graphics.setColor(0);
        graphics.fillRect(0, ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight - 1, ChaoticCanvas.viewWidth, ChaoticCanvas.softKeyHeight + 1);
        graphics.setColor(12632256);
        graphics.drawRect(0, ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight - 1, ChaoticCanvas.viewWidth - 1, ChaoticCanvas.softKeyHeight);
        FontHelper.setFont(ChaoticCanvas.fontSmallHighlight);
        if (this.leftCommand != null) {
            graphics.drawImage(this.arrowLeft, 4, ChaoticCanvas.viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            textRenderer.drawText(graphics, this.leftCommand, n + 4, ChaoticCanvas.viewHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.rightCommand != null) {
            graphics.drawImage(this.arrowRight, ChaoticCanvas.viewWidth - 4, ChaoticCanvas.viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            textRenderer.drawText(graphics, this.rightCommand, ChaoticCanvas.viewWidth - (n + 4), ChaoticCanvas.viewHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Login loop: the edit step feeds keys to two fields, OK checks lengths, then the credentials
     * are sent and the reply judged; an error shows a box and OK returns to editing with the wrong
     * field cleared. It returns on success, result 12, when the connection is refused, or when
     * stopped. Each step runs on its own frame.
     */
    private void runLoginScreen() {
        if (super.stopped) {
            return;
        }
        this.setSoftKeyLabels("Help");
        super.active = 7;
        this.loginStep = 0;
        this.usernameField = new InputField(this, "Username", 10, false);
        this.passwordField = new InputField(this, "Password", 10, false);
        this.passwordField.showText = false;
        this.focusIndex = 0;
        this.loginError = 0;
        // The username field starts with the name loaded from record 0 in run().
        this.usernameField.setText(this.username);
        this.passwordField.setText("");
        this.keyInput.clear(3);
        super.bgColor = 4210752;
        super.borderDirty = true;
        syncFrame(0L);
        int n = 0;
        resetTransition();
        while (!super.stopped && n == 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
                updateTransition(ChaoticCanvas.transitionIn);
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
            else {
                // The right soft key opens help at any step, then restores the Help caption and
                // clears pending keys.
                if (this.keyInput.softRight.takePresses() != 0) {
                    String string = null;
                    try {
                        string = new String(this.readResourceBytes("/txt/help.txt", 512));
                    }
                    catch (IOException ex2) {
                        string = "Can't read text file";
                    }
                    this.setSoftKeyLabels("Back");
                    showDialog("Help", string, false, null, "Back", 0);
                    this.setSoftKeyLabels("Help");
                    this.keyInput.clear(3);
                }
                switch (this.loginStep) {
                    case 3: {
                        // Result 12 is success; 23 shows Incorrect entry as error 3, and anything
                        // else, including 0 after a failed connection, as error 4.
                        if (this.loginResult == 12) {
                            this.loginError = 0;
                        }
                        else if (this.loginResult == 23) {
                            this.loginError = 3;
                        }
                        else {
                            this.loginError = 4;
                        }
                        if (this.loginError != 0) {
                            this.loginStep = 4;
                            super.active = 7;
                            break;
                        }
                        n = 1;
                        // Record 0 is the username in serializeState, so the name that logged in
                        // is the one stored.
                        this.saveStore(0);
                        break;
                    }
                    case 4: {
                        // OK after a message: error 1 or 3 clears the username field, 2 the
                        // password field, 4 both, with focus on the cleared field; error 0 ends
                        // the loop.
                        if (this.keyInput.selectKey.takePresses() != 0) {
                            if (this.loginError == 1) {
                                this.focusIndex = 0;
                            }
                            if (this.loginError == 2) {
                                this.focusIndex = 1;
                            }
                            if (this.loginError == 3 || this.loginError == 1) {
                                this.usernameField = new InputField(this, "Username", 10, false);
                                this.focusIndex = 0;
                            }
                            if (this.loginError == 2) {
                                this.passwordField = new InputField(this, "Password", 10, false);
                                this.focusIndex = 1;
                            }
                            if (this.loginError == 4) {
                                this.usernameField = new InputField(this, "Username", 10, false);
                                this.passwordField = new InputField(this, "Password", 10, false);
                                this.focusIndex = 0;
                            }
                            if (this.loginError != 0) {
                                this.loginStep = 0;
                                break;
                            }
                            n = 1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.username = this.usernameField.getText();
                        this.password = this.passwordField.getText();
                        // State 14 and an immediate frame show Loading... before the blocking
                        // network call.
                        super.active = 14;
                        syncFrame(0L);
                        this.fetchUserCards();
                        // A refused connection leaves at once; run() then closes the application.
                        if (this.loginRefused) {
                            return;
                        }
                        this.loginStep = 3;
                        break;
                    }
                    case 1: {
                        this.loginError = 0;
                        // A short name is reported before the password is checked, so only one
                        // error shows at a time.
                        if (this.usernameField.getText().length() < this.userNameMinLen) {
                            this.loginError = 1;
                        }
                        else if (this.passwordField.getText().length() < this.passwordMinLen) {
                            this.loginError = 2;
                        }
                        if (this.loginError != 0) {
                            this.loginStep = 4;
                            break;
                        }
                        this.loginStep = 2;
                        break;
                    }
                    case 0: {
                        // Only the lowest digit with a pending press is taken per frame, and other
                        // keys are read only when no digit was pressed. Star, pound and the soft
                        // keys reach the field as codes 10, 11, 14 and 15.
                        boolean b2 = false;
                        int i = 0;
                        while (i <= 9) {
                            if (this.keyInput.digits[i].takePresses() != 0) {
                                this.sendKeyToField(i);
                                b2 = true;
                                break;
                            }
                            ++i;
                        }
                        if (!b2) {
                            // Up and down both flip focus between the two fields.
                            if (this.keyInput.upKey.takePresses() != 0) {
                                this.focusIndex ^= 0x1;
                            }
                            else if (this.keyInput.downKey.takePresses() != 0) {
                                this.focusIndex ^= 0x1;
                            }
                            if (this.keyInput.selectKey.takePresses() != 0) {
                                this.loginStep = 1;
                            }
                            if (this.keyInput.softLeft.takePresses() != 0) {
                                this.sendKeyToField(15);
                                break;
                            }
                            if (this.keyInput.softRight.takePresses() != 0) {
                                this.sendKeyToField(14);
                                break;
                            }
                            if (this.keyInput.star.takePresses() != 0) {
                                this.sendKeyToField(10);
                                break;
                            }
                            if (this.keyInput.pound.takePresses() != 0) {
                                this.sendKeyToField(11);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
        }
    }
    
    /**
     * Draws the closed logo: the middle part centred and the top and bottom parts touching it
     * above and below; imgMid must be loaded.
     */
    private static void drawSplash(final Graphics graphics) {
        drawBackground(graphics);
        final int height = ChaoticCanvas.imgMid.getHeight();
        graphics.drawImage(ChaoticCanvas.imgMid, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(ChaoticCanvas.imgTop, ChaoticCanvas.centerX, ChaoticCanvas.centerY - height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(ChaoticCanvas.imgBottom, ChaoticCanvas.centerX, ChaoticCanvas.centerY + height / 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Restarts the intro: banner cleared, direction set to closing, no delay, and the target set
     * from view and logo size. With viewHeight 208 and a 60-pixel imgMid the target is 104 + 30 -
     * 44 = 90. imgMid must be loaded before the call.
     */
    private static void resetTransition() {
        ChaoticCanvas.bannerDone = false;
        ChaoticCanvas.bannerStep = 0;
        ChaoticCanvas.blinkCounter = 0;
        ChaoticCanvas.bannerSpeed = 0;
        ChaoticCanvas.transitionIn = true;
        ChaoticCanvas.transitionDelay = 0;
        ChaoticCanvas.targetOffset = ChaoticCanvas.viewHeight / 2 + ChaoticCanvas.imgMid.getHeight() / 2 - 44;
    }
    
    /**
     * Moves the logo gap 16 pixels per call, or only counts down transitionDelay while it is above
     * 0. Closing: once the gap is 0, each call advances bannerStep until it passes 10 and sets
     * bannerDone; the next call turns to opening, which grows the gap up to targetOffset. From gap
     * 0 with target 90 that is 11 closed calls, 1 turning call, then 16, 32 and on to 96, capped
     * to 90.
     */
    private static void updateTransition(final boolean b) {
        if (!b) {
            if (ChaoticCanvas.transitionDelay > 0) {
                --ChaoticCanvas.transitionDelay;
                return;
            }
            ChaoticCanvas.currentOffset += 16;
            if (ChaoticCanvas.currentOffset >= ChaoticCanvas.targetOffset) {
                ChaoticCanvas.currentOffset = ChaoticCanvas.targetOffset;
            }
        }
        else if (ChaoticCanvas.transitionDelay > 0) {
            --ChaoticCanvas.transitionDelay;
        }
        else {
            ChaoticCanvas.currentOffset -= 16;
            if (ChaoticCanvas.currentOffset <= 0) {
                ChaoticCanvas.currentOffset = 0;
                if (!ChaoticCanvas.bannerDone) {
                    ++ChaoticCanvas.bannerStep;
                    if (ChaoticCanvas.bannerStep > 10) {
                        ChaoticCanvas.bannerDone = true;
                    }
                }
                else {
                    ChaoticCanvas.transitionIn = false;
                }
            }
        }
    }
    
    /**
     * Draws the logo with its halves currentOffset pixels from the centre and a filled gap the
     * width of imgMid between them, caching that width in imageWidth. It then places the banner:
     * at steps 4 to 6 an alternate logo frame, after step 6 a filled box that keeps its border
     * only until bannerDone.
     */
    private static void drawTransition(final Graphics graphics, final boolean b) {
        drawBackground(graphics);
        final int height = ChaoticCanvas.imgMid.getHeight();
        ChaoticCanvas.imageWidth = ChaoticCanvas.imgMid.getWidth();
        graphics.setColor(0);
        graphics.fillRect(ChaoticCanvas.viewWidth / 2 - ChaoticCanvas.imageWidth / 2, ChaoticCanvas.centerY - ChaoticCanvas.currentOffset, ChaoticCanvas.imageWidth, ChaoticCanvas.currentOffset << 1);
        // At gap 0 the full middle part is drawn; otherwise the dark halves sit at the gap edges.
        if (ChaoticCanvas.currentOffset == 0) {
            graphics.drawImage(ChaoticCanvas.imgMid, ChaoticCanvas.centerX, ChaoticCanvas.centerY + ChaoticCanvas.currentOffset, Graphics.VCENTER | Graphics.HCENTER);
        }
        else {
            graphics.drawImage(ChaoticCanvas.imgTopDark, ChaoticCanvas.centerX, ChaoticCanvas.centerY - ChaoticCanvas.currentOffset, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(ChaoticCanvas.imgBottomDark, ChaoticCanvas.centerX, ChaoticCanvas.centerY + ChaoticCanvas.currentOffset, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.drawImage(ChaoticCanvas.imgTop, ChaoticCanvas.centerX, ChaoticCanvas.centerY - height / 2 - ChaoticCanvas.currentOffset, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(ChaoticCanvas.imgBottom, ChaoticCanvas.centerX, ChaoticCanvas.centerY + height / 2 + ChaoticCanvas.currentOffset, Graphics.TOP | Graphics.HCENTER);
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        final int height2 = FontHelper.getHeight();
        if (ChaoticCanvas.screenSizeClass == 0) {
            ChaoticCanvas.bannerWidth = 90;
            ChaoticCanvas.bannerHeight = 18;
        }
        else if (ChaoticCanvas.screenSizeClass == 1) {
            ChaoticCanvas.bannerWidth = 109;
            ChaoticCanvas.bannerHeight = 21;
        }
        else {
            ChaoticCanvas.bannerWidth = 147;
            ChaoticCanvas.bannerHeight = 29;
        }
        ChaoticCanvas.bannerX = ChaoticCanvas.centerX - ChaoticCanvas.bannerWidth / 2;
        ChaoticCanvas.bannerTextY = (ChaoticCanvas.bannerY = ChaoticCanvas.centerY - ChaoticCanvas.bannerHeight / 2) + ChaoticCanvas.bannerHeight / 2 - height2 / 2 + 1;
        if (ChaoticCanvas.bannerStep == 4) {
            graphics.drawImage(ChaoticCanvas.imgMid3, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (ChaoticCanvas.bannerStep == 5) {
            graphics.drawImage(ChaoticCanvas.imgMid4, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (ChaoticCanvas.bannerStep == 6) {
            graphics.drawImage(ChaoticCanvas.imgMid5, ChaoticCanvas.centerX, ChaoticCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (ChaoticCanvas.bannerStep > 6) {
            graphics.setColor(0);
            graphics.fillRect(ChaoticCanvas.bannerX, ChaoticCanvas.bannerY, ChaoticCanvas.bannerWidth, ChaoticCanvas.bannerHeight);
            if (!ChaoticCanvas.bannerDone) {
                graphics.setColor(12632256);
                graphics.drawRect(ChaoticCanvas.bannerX, ChaoticCanvas.bannerY, ChaoticCanvas.bannerWidth, ChaoticCanvas.bannerHeight);
            }
        }
    }
    
    /**
     * Sends the username and password and indexes the reply. Per card it records where the first
     * and second fields start, copies the third field's printable bytes to read its first letter
     * as the type (C, A, L, B or M give codes 1 to 5, anything else 0), and skips the fourth. A
     * reply 12^K^7^Name^Creature^X^% stores one card of type 1 and session key K. Another status
     * returns early; an IOException leaves loginResult 0.
     */
    private void fetchUserCards() {
        // The type field must fit in 39 printable bytes plus the terminator written below.
        final byte[] array = new byte[40];
        final StringBuffer sb = new StringBuffer();
        this.parsePos = 0;
        final StringBuffer sb2 = new StringBuffer();
        if (!this.useRemoteServer) {
            sb2.append(this.localServerUrl);
        }
        else {
            sb2.append(this.remoteServerUrl);
        }
        sb2.append(this.authPage);
        sb2.append(this.loginQuery);
        sb2.append(this.userNameParam);
        sb2.append(this.username);
        sb2.append(this.passwordParam);
        sb2.append(this.password);
        final String string = sb2.toString();
        try {
            // fetchBytes also returns normally when the connection is refused, with loginRefused
            // set, which is checked next.
            this.cardData = fetchBytes(string);
        }
        catch (IOException ex) {
            System.err.println("connect error");
            this.loginResult = 0;
            return;
        }
        if (this.loginRefused) {
            return;
        }
        // response: status^sessionKey^ then four '^'-terminated fields per card, ended by '%'
        this.loginResult = readInt(this.cardData);
        // Any status other than 12 leaves the card arrays and cardCount as they were.
        if (this.loginResult != 12) {
            System.err.println(new StringBuffer("error recieved  ").append(this.loginResult).toString());
            return;
        }
        // The session key is the second field, read with the same skip-below-32 rule as
        // readString.
        while (this.cardData[this.parsePos] != 94) {
            if (this.cardData[this.parsePos] >= 32) {
                sb.append((char) this.cardData[this.parsePos]);
            }
            ++this.parsePos;
        }
        ++this.parsePos;
        this.sessionKey = sb.toString();
        sb.delete(0, sb.length());
        boolean b = false;
        this.cardCount = 0;
        while (!b) {
            // The '%' ends the records; its position is kept so uploads can be appended there.
            if (this.cardData[this.parsePos] == 37) {
                this.uploadPos = this.parsePos;
                b = true;
            }
            else {
                this.cardIdOffset[this.cardCount] = this.parsePos;
                while (this.cardData[this.parsePos] != 94) {
                    ++this.parsePos;
                }
                ++this.parsePos;
                this.cardTitleOffset[this.cardCount] = this.parsePos;
                while (this.cardData[this.parsePos] != 94) {
                    ++this.parsePos;
                }
                ++this.parsePos;
                int b2 = 0;
                while (this.cardData[this.parsePos] != 94) {
                    if (this.cardData[this.parsePos] >= 32) {
                        array[b2++] = this.cardData[this.parsePos];
                    }
                    ++this.parsePos;
                }
                array[b2] = 0;
                ++this.parsePos;
                this.cardType[this.cardCount] = 0;
                final char c = (char) array[0];
                if (c == 'C') {
                    this.cardType[this.cardCount] = this.filterCreature;
                }
                else if (c == 'A') {
                    this.cardType[this.cardCount] = this.filterAttack;
                }
                else if (c == 'L') {
                    this.cardType[this.cardCount] = this.filterLocation;
                }
                else if (c == 'B') {
                    this.cardType[this.cardCount] = this.filterBattlegear;
                }
                else if (c == 'M') {
                    this.cardType[this.cardCount] = this.filterMugic;
                }
                while (this.cardData[this.parsePos] != 94) {
                    ++this.parsePos;
                }
                ++this.parsePos;
                ++this.cardCount;
            }
        }
        System.out.println(new StringBuffer("totUserCards  ").append(this.cardCount).toString());
    }

    /**
     * Keys go to the focused field; any other focus value drops them.
     */
    private void sendKeyToField(final int n) {
        if (this.focusIndex == 0) {
            this.usernameField.addKey(n);
        } else if (this.focusIndex == 1) {
            this.passwordField.addKey(n);
        }
    }
    
    /**
     * Shows Loading... while the four arrow images load, then runs the splash: every two seconds
     * splashState advances, stage 2 paints the progress bar through setProgress, and the loop ends
     * when the state reaches 3, about six seconds in. A failed image load is only logged.
     */
    private void loadAssets() {
        if (super.stopped) {
            return;
        }
        super.active = 6;
        super.bgColor = 4210752;
        super.borderDirty = true;
        syncFrame(0L);
        try {
            this.arrowLeft = loadImage("/art/arrwl.png");
            this.arrowRight = loadImage("/art/arrwr.png");
            this.arrowUp = loadImage("/art/arrwu.png");
            this.arrowDown = loadImage("/art/arrwd.png");
        }
        catch (IOException ex) {
            System.out.println("init load err");
        }
        super.active = 2;
        long currentTimeMillis = System.currentTimeMillis();
        while (!super.stopped && ChaoticCanvas.splashState != 3) {
            final long currentTimeMillis2 = System.currentTimeMillis();
            this.keyInput.poll();
            if (currentTimeMillis2 - currentTimeMillis > 2000L) {
                ++ChaoticCanvas.splashState;
                currentTimeMillis = System.currentTimeMillis();
                if (ChaoticCanvas.splashState == 2) {
                    collectGarbageIf(true);
                    // Each setProgress call paints a frame, so the bar visibly steps from 0 to
                    // 100.
                    this.setProgress(0);
                    this.setProgress(10);
                    this.setProgress(20);
                    try {
                        this.setProgress(30);
                        this.setProgress(40);
                        this.setProgress(50);
                        this.setProgress(60);
                        this.setProgress(70);
                        this.setProgress(90);
                        this.setProgress(100);
                    }
                    catch (Exception ex2) {
                        System.err.println(new StringBuffer("init2 exception at ").append(this.loadProgress).append('%').toString());
                    }
                }
            }
            syncFrame(currentTimeMillis2);
            ++super.tick;
        }
        collectGarbageIf(true);
    }
    
    /**
     * Code verification loop. The banner intro plays first: with targetOffset 0 an open logo
     * closes to 0, then frames advance bannerStep until it passes 50. After that an edit step
     * takes the code, OK checks its length, the code is sent and the reply decides what to show.
     * It returns 1 to send run() back to the main menu, or 4 after a card was shown so run()
     * starts another verification.
     */
    private int runVerifyCard() {
        int n = 1;
        if (super.stopped) {
            return 1;
        }
        boolean b = false;
        this.verifyStep = 0;
        this.codeField = new InputField(this, " ", 12, true);
        this.codeField.showText = false;
        this.focusIndex = 0;
        this.verifyError = 0;
        super.active = 8;
        super.bgColor = 4210752;
        super.borderDirty = true;
        resetTransition();
        this.setSoftKeyLabels("Verify Card");
        // A target of 0 means the logo closes and stays closed on this screen.
        ChaoticCanvas.targetOffset = 0;
        this.codeField.setText("");
        while (!super.stopped && !b) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
                updateTransition(ChaoticCanvas.transitionIn);
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
            else {
                if (!ChaoticCanvas.bannerDone) {
                    ++ChaoticCanvas.bannerStep;
                    // Past step 50 fontSmall is rebuilt for the size class and the intro ends.
                    if (ChaoticCanvas.bannerStep > 50) {
                        textRenderer.unloadFont(ChaoticCanvas.fontSmall);
                        if (ChaoticCanvas.screenSizeClass == 0) {
                            textRenderer.defineFont(ChaoticCanvas.fontSmall, 1, 16777215, 0);
                        }
                        else if (ChaoticCanvas.screenSizeClass == 1) {
                            textRenderer.defineFont(ChaoticCanvas.fontSmall, 0, 16777215, 0);
                        }
                        else {
                            textRenderer.defineFont(ChaoticCanvas.fontSmall, 3, 16777215, 0);
                        }
                        ChaoticCanvas.bannerDone = true;
                    }
                    syncFrame(currentTimeMillis);
                    ++super.tick;
                }
                else {
                    // The right key ends the loop, but this frame's step still runs.
                    if (this.keyInput.softRight.takePresses() != 0) {
                        b = true;
                    }

                    switch (this.verifyStep) {
                        case 3: {
                            this.parsePos = 0;
                            int n2;
                            // An empty reply counts as result 56, which falls to the generic
                            // failure message.
                            if (this.responseLength == 0) {
                                n2 = 56;
                            } else {
                                n2 = this.readInt(this.responseBuffer);
                            }
                            System.out.println(new StringBuffer("verify retval is ").append(n2).toString());
                            boolean b2 = false;

                            // 50, 51 and 52 are verified codes, 53 to 55 specific refusals,
                            // anything else a generic failure; every failure leaves with result 1.
                            if (n2 == 50 || n2 == 51 || n2 == 52) {
                                b2 = true;
                            } else if (n2 == 53) {
                                showDialog(" ", "Verify Failed\nInvalid Code", true, null, "Back", 0);
                                b = true;
                                break;
                            } else if (n2 == 54) {
                                showDialog(" ", "Verify Failed\nBanned from Verification", true, null, "Back", 0);
                                b = true;
                                break;
                            } else if (n2 == 55) {
                                showDialog(" ", "Verify Failed\nBanned in General", true, null, "Back", 0);
                                b = true;
                                break;
                            } else {
                                showDialog("Failed", "Verify Failed", true, "Yes", "No", 0);
                                b = true;
                                break;
                            }
                            // The new card takes the next list index, cardCount, which is only
                            // counted once an upload appends it.
                            this.cardOnDisplay = this.cardCount;
                            this.parseCardData();
                            this.showImage = true;
                            // Result 50 offers an upload; 51 and 52 only report who already
                            // uploaded the code.
                            if (b2 && n2 == 50) {
                                this.setSoftKeyLabels("YesNo");
                                if (showDialog("Upload", "Code Verified, do you want to upload?", true, "Yes", "No", 0) == 0) {
                                    System.out.println(new StringBuffer("upload selected cardOnDisplay ").append(this.cardOnDisplay).toString());
                                    System.out.println(new StringBuffer("upload selected imageOnDisplay ").append(this.imageOnDisplay).toString());
                                    System.out.println(new StringBuffer("card12ID ").append(this.cards[this.imageOnDisplay].code).toString());
                                    System.out.println(new StringBuffer("cardServerID ").append(this.cards[this.imageOnDisplay].serverId).toString());
                                    // The upload URL carries the card's code and the session key.
                                    final String code = this.cards[this.imageOnDisplay].code;
                                    final StringBuffer sb = new StringBuffer();
                                    if (!this.useRemoteServer) {
                                        sb.append(this.localServerUrl);
                                    } else {
                                        sb.append(this.remoteServerUrl);
                                    }
                                    sb.append(this.cardUploadPage);
                                    sb.append(this.uploadQuery);
                                    sb.append(code);
                                    sb.append(this.mobileKeyParam);
                                    sb.append(this.sessionKey);
                                    final String string = sb.toString();
                                    try {
                                        this.fetchUrl(string);
                                    } catch (IOException ex) {
                                        System.err.println("verify connect failed");
                                        this.connectFailed = true;
                                    }
                                    if (this.connectFailed) {
                                        return 1;
                                    }
                                    // The card record is appended to cardData and becomes list
                                    // entry cardCount, which is then counted.
                                    this.storeUploadedCard();
                                    ++this.cardCount;
                                    System.out.println(string);
                                }
                            } else {
                                this.setSoftKeyLabels("vdata");
                                if (n2 == 51) {
                                    showDialog(" ", "Code Verified\nUploaded Other User", true, null, "Back", 0);
                                } else {
                                    showDialog(" ", "Code Verified\nUploaded Self", true, null, "Back", 0);
                                }
                            }
                            // Either way the card is shown through runUploadResult, and the screen
                            // repeats with result 4.
                            this.listMode = this.modeDetail;
                            super.active = 10;
                            this.runUploadResult();
                            n = 4;
                            b = true;
                            this.showImage = false;
                            break;
                        }
                        case 2: {
                            this.cardCode = this.codeField.getText();
                            final StringBuffer sb2 = new StringBuffer();
                            // The requested picture is 5 by 7 within the height above the soft
                            // keys: with viewHeight 208 and softKeyHeight 18 that is 135 by 190.
                            final int pictureWidth = (ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight) * 5 / 7;
                            final int pictureHeight = ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight;
                            if (!this.useRemoteServer) {
                                sb2.append(this.localServerUrl);
                            } else {
                                sb2.append(this.remoteServerUrl);
                            }
                            sb2.append(this.productPage);
                            sb2.append(this.verifyQuery);
                            sb2.append(this.cardCode);
                            sb2.append(this.playerKeyParam);
                            sb2.append(this.sessionKey);
                            sb2.append("&Width=");
                            sb2.append(pictureWidth);
                            sb2.append("&Height=");
                            sb2.append(pictureHeight);
                            final String string2 = sb2.toString();
                            System.out.println(string2);
                            try {
                                this.fetchUrl(string2);
                            } catch (IOException ex2) {
                                System.err.println("verify connect failed");
                                this.connectFailed = true;
                            }
                            if (this.connectFailed) {
                                return 1;
                            }
                            // Step 3 reads the reply on the next frame.
                            this.verifyStep = 3;
                            break;
                        }
                        case 1: {
                            this.verifyError = 0;
                            // Codes shorter than 12 characters give error 1 and the message box.
                            if (this.codeField.getText().length() < 12) {
                                this.verifyError = 1;
                            }
                            if (this.verifyError != 0) {
                                this.verifyStep = 4;
                                break;
                            }
                            this.verifyStep = 2;
                            break;
                        }
                        case 4: {
                            // OK after success ends the loop; after an error it returns to
                            // editing.
                            if (this.keyInput.selectKey.takePresses() != 0) {
                                this.focusIndex = 0;
                                if (this.verifyError == 0) {
                                    b = true;
                                    break;
                                }
                                this.verifyStep = 0;
                            }
                            break;
                        }
                        case 0: {
                            // Same key handling as the login edit step, sent to the single code
                            // field.
                            boolean b3 = false;
                            int j = 0;
                            while (j <= 9) {
                                if (this.keyInput.digits[j].takePresses() != 0) {
                                    this.codeField.addKey(j);
                                    b3 = true;
                                    break;
                                }
                                ++j;
                            }
                            if (!b3) {
                                if (this.keyInput.selectKey.takePresses() != 0) {
                                    this.verifyStep = 1;
                                }
                                if (this.keyInput.softLeft.takePresses() != 0) {
                                    this.codeField.addKey(15);
                                    break;
                                } else if (this.keyInput.softRight.takePresses() != 0) {
                                    this.codeField.addKey(14);
                                    break;
                                } else if (this.keyInput.star.takePresses() != 0) {
                                    this.codeField.addKey(10);
                                    break;
                                } else if (this.keyInput.pound.takePresses() != 0) {
                                    this.codeField.addKey(11);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    syncFrame(currentTimeMillis);
                    ++super.tick;
                }
            }
        }
        collectGarbageIf(true);
        return n;
    }

    /**
     * Decodes the reply in responseBuffer into the next cache slot, round-robin: with cacheSize 3
     * the first call uses slot 1, then 2, then 0. It replaces that slot's CardEntry, reads
     * tag^value^ pairs up to '%', then the image length and image bytes, builds the image and
     * prepares the detail lines.
     */
    private void parseCardData() {
        System.out.println(new StringBuffer("wrappermax ").append(this.cacheSize).toString());
        if (++this.cacheSlot >= this.cacheSize) {
            this.cacheSlot = 0;
        }
        final int imageOnDisplay = this.cacheSlot;
        this.imageOnDisplay = imageOnDisplay;
        this.cards[imageOnDisplay] = new CardEntry(this, imageOnDisplay);
        // listIndex ties the slot to its card's list index, which runCardDetailView uses to find
        // cached images.
        this.cards[imageOnDisplay].listIndex = this.cardOnDisplay;
        // Fields start at byte 3, just after a two-digit status such as 50 or 70 and its '^'.
        this.parsePos = 3;
        System.out.println("do upload");
        // tagged fields "tag^value^" up to '%', followed by the image length and the image bytes
        while (this.responseBuffer[this.parsePos] != 37) {
            final int tag = this.readInt(this.responseBuffer);
            System.out.println(new StringBuffer("ix  ").append(imageOnDisplay).toString());
            // A '^' right after the tag means an empty value, and the run of separators is
            // skipped.
            if (this.responseBuffer[this.parsePos] == 94) {
                this.skipSeparators();
            }
            else if (tag == 10) {
                this.cards[imageOnDisplay].serverId = this.readString(this.responseBuffer);
                System.out.println(new StringBuffer("doUpload cardServerId  ").append(this.cards[imageOnDisplay].serverId).toString());
            }
            else if (tag == 11) {
                this.cards[imageOnDisplay].title = this.readString(this.responseBuffer);
            }
            else if (tag == 12) {
                this.cards[imageOnDisplay].code = this.readString(this.responseBuffer);
                System.out.println(new StringBuffer("doUpload card12Id  ").append(this.cards[imageOnDisplay].code).toString());
            }
            else if (tag == 13) {
                this.cards[imageOnDisplay].kind = this.readString(this.responseBuffer);
            }
            else if (tag == 14) {
                this.cards[imageOnDisplay].text = this.readString(this.responseBuffer);
            }
            else if (tag == 15) {
                this.cards[imageOnDisplay].rarity = this.readString(this.responseBuffer);
            }
            else if (tag == 16) {
                this.cards[imageOnDisplay].subtitle = this.readString(this.responseBuffer);
            }
            else if (tag == 17) {
                this.cards[imageOnDisplay].courage = this.readString(this.responseBuffer);
            }
            else if (tag == 18) {
                this.cards[imageOnDisplay].power = this.readString(this.responseBuffer);
            }
            else if (tag == 19) {
                this.cards[imageOnDisplay].wisdom = this.readString(this.responseBuffer);
            }
            else if (tag == 20) {
                this.cards[imageOnDisplay].speed = this.readString(this.responseBuffer);
            }
            else if (tag == 21) {
                this.cards[imageOnDisplay].airFlag = this.readInt(this.responseBuffer);
            }
            else if (tag == 22) {
                this.cards[imageOnDisplay].waterFlag = this.readInt(this.responseBuffer);
            }
            else if (tag == 23) {
                this.cards[imageOnDisplay].earthFlag = this.readInt(this.responseBuffer);
            }
            else if (tag == 24) {
                this.cards[imageOnDisplay].fireFlag = this.readInt(this.responseBuffer);
            }
            else if (tag == 25) {
                this.cards[imageOnDisplay].flavor1 = this.readString(this.responseBuffer);
            }
            else if (tag == 26) {
                this.cards[imageOnDisplay].flavor2 = this.readString(this.responseBuffer);
            }
            else if (tag == 27) {
                // Tags 27 to 29 are read and discarded.
                this.readInt(this.responseBuffer);
            }
            else if (tag == 28) {
                this.readInt(this.responseBuffer);
            }
            else if (tag == 29) {
                this.readInt(this.responseBuffer);
            }
        }
        // The loop stops on the '%' without consuming it; readInt skips that byte as a non-digit,
        // so %1234^ yields 1234 and leaves parsePos on the first image byte.
        final int imageLength = this.readInt(this.responseBuffer);
        this.cards[imageOnDisplay].index = imageOnDisplay;
        this.cardImages[imageOnDisplay] = null;
        // The image is built straight from the reply bytes at the cursor.
        this.cardImages[imageOnDisplay] = Image.createImage(this.responseBuffer, this.parsePos, imageLength);
        this.loadCardInfo(this.imageOnDisplay);
    }

    /**
     * Moves parsePos past every consecutive '^'.
     */
    private void skipSeparators() {
        while (this.responseBuffer[this.parsePos] == 94) {
            ++this.parsePos;
        }
    }

    /**
     * Estimates how many card images fit in free memory, budgeting three bytes per screen pixel
     * each. The image that makes the budget negative is counted too, so the result is one more
     * than the number that fully fit, at least 1 and at most 6. On 176 by 208 each image is
     * budgeted 109824 bytes, and 300000 free gives 3.
     */
    private void computeCacheSize() {
        final int n = ChaoticCanvas.viewHeight * ChaoticCanvas.viewWidth << 1;
        final Runtime runtime = Runtime.getRuntime();
        // Garbage is collected first so the free-memory reading comes after a collection.
        collectGarbageIf(true);
        long n2 = runtime.freeMemory();
        final long n3 = n + n / 2;
        this.cacheSize = 0;
        boolean b = false;
        while (!b) {
            n2 -= n3;
            if (n2 < 0L) {
                b = true;
            }
            ++this.cacheSize;
            if (this.cacheSize >= 6) {
                b = true;
            }
        }
        System.out.println(new StringBuffer("wrappermax ").append(this.cacheSize).toString());
    }

    /**
     * Shows a verified card until the left key is pressed: the right key swaps between the image
     * (state 10, modeDetail) and the text details (state 12, modeImage), and in the text view up
     * and down scroll within 0 to maxDetailScroll.
     */
    private void runUploadResult() {
        if (super.stopped) {
            return;
        }
        boolean b = false;
        this.setSoftKeyLabels("vdata");
        super.active = 10;
        super.bgColor = 4210752;
        super.borderDirty = true;
        syncFrame(0L);
        while (!super.stopped && !b) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            if (this.keyInput.softLeft.takePresses() != 0) {
                b = true;
            }
            else if (this.listMode == this.modeDetail) {
                if (this.keyInput.softRight.takePresses() != 0) {
                    this.listMode = this.modeImage;
                    this.setSoftKeyLabels("vimg");
                    super.active = 12;
                }
            }
            else if (this.listMode == this.modeImage) {
                if (this.keyInput.softRight.takePresses() != 0) {
                    this.listMode = this.modeDetail;
                    this.setSoftKeyLabels("vdata");
                    super.active = 10;
                    // Both offsets are set equal so the image screen appears with no logo
                    // animation.
                    ChaoticCanvas.currentOffset = (ChaoticCanvas.targetOffset = ChaoticCanvas.viewWidth / 2 - this.listTop + ChaoticCanvas.imgMid.getHeight() + ChaoticCanvas.imgMid.getHeight() / 2);
                }
                if (this.keyInput.upKey.takePresses() != 0 && --this.detailScroll < 0) {
                    this.detailScroll = 0;
                }
                if (this.keyInput.downKey.takePresses() != 0 && this.detailScroll < this.maxDetailScroll) {
                    ++this.detailScroll;
                }
            }
            syncFrame(currentTimeMillis);
            ++super.tick;
        }
        collectGarbageIf(true);
    }

    /**
     * Writes the verified card as a new record over the '%' end marker: server id, title, kind and
     * code, each followed by '^', then a new '%'. This is the field order fetchUserCards and
     * readCardCode expect. The first byte of kind sets the type code, so kind must be non-empty.
     * It fills the arrays at index cardCount, which the caller then increments, and uses the spare
     * bytes fetchBytes added.
     */
    private void storeUploadedCard() {
        this.parsePos = this.uploadPos;
        final byte[] bytes = this.cards[this.imageOnDisplay].serverId.getBytes();
        this.cardIdOffset[this.cardCount] = this.parsePos;
        for (int i = 0; i < this.cards[this.imageOnDisplay].serverId.length(); ++i) {
            this.cardData[this.parsePos] = bytes[i];
            ++this.parsePos;
        }
        this.cardData[this.parsePos] = 94;
        ++this.parsePos;
        final byte[] bytes2 = this.cards[this.imageOnDisplay].title.getBytes();
        this.cardTitleOffset[this.cardCount] = this.parsePos;
        for (int j = 0; j < this.cards[this.imageOnDisplay].title.length(); ++j) {
            this.cardData[this.parsePos] = bytes2[j];
            ++this.parsePos;
        }
        this.cardData[this.parsePos] = 94;
        ++this.parsePos;
        final byte[] bytes3 = this.cards[this.imageOnDisplay].kind.getBytes();
        final char c = (char) bytes3[0];
        for (int k = 0; k < this.cards[this.imageOnDisplay].kind.length(); ++k) {
            this.cardData[this.parsePos] = bytes3[k];
            ++this.parsePos;
        }
        this.cardData[this.parsePos] = 94;
        ++this.parsePos;
        final byte[] bytes4 = this.cards[this.imageOnDisplay].code.getBytes();
        for (int l = 0; l < this.cards[this.imageOnDisplay].code.length(); ++l) {
            this.cardData[this.parsePos] = bytes4[l];
            ++this.parsePos;
        }
        this.cardData[this.parsePos] = 94;
        ++this.parsePos;
        this.cardData[this.parsePos] = 37;
        // uploadPos now points at the new '%', ready for the next append.
        this.uploadPos = this.parsePos;
        if (c == 'C') {
            this.cardType[this.cardCount] = this.filterCreature;
        }
        else if (c == 'A') {
            this.cardType[this.cardCount] = this.filterAttack;
        }
        else if (c == 'L') {
            this.cardType[this.cardCount] = this.filterLocation;
        }
        else if (c == 'B') {
            this.cardType[this.cardCount] = this.filterBattlegear;
        }
        else if (c == 'M') {
            this.cardType[this.cardCount] = this.filterMugic;
        }
        this.cards[this.imageOnDisplay].listIndex = this.cardCount;
    }

    /**
     * Reads a whole reply into responseBuffer while state 14 shows Loading..., then restores the
     * previous screen. An unknown length is read byte by byte and copied in; a known length is
     * read directly. Either way the reply must fit in bufferSize. A refused connection sets
     * connectFailed and returns.
     */
    private void fetchUrl(final String s) throws IOException {
        final int active = super.active;
        super.active = 14;
        syncFrame(0L);
        DataInputStream openDataInputStream = null;
        ContentConnection open = null;
        ByteArrayOutputStream out = null;
        try {
            open = (ContentConnection) Connector.open(s);
        }
        catch (SecurityException ex) {
            this.connectFailed = true;
            return;
        }
        try {
            openDataInputStream = open.openDataInputStream();
            final int length = (int) open.getLength();
            this.responseLength = length;
            if (length == -1) {
                out = new ByteArrayOutputStream();
                int n;
                while ((n = openDataInputStream.read()) != -1) {
                    out.write(n);
                }
                System.arraycopy(out.toByteArray(), 0, this.responseBuffer, 0, out.size());
                out.close();
            }
            else {
                // The first three bytes are preset, then overwritten by any reply of three or more
                // bytes.
                this.responseBuffer[0] = 99;
                this.responseBuffer[1] = 99;
                this.responseBuffer[2] = 99;
                openDataInputStream.readFully(this.responseBuffer, 0, length);
            }
        }
        finally {
            // Streams and connection are closed whether or not reading succeeded.
            if (openDataInputStream != null) {
                openDataInputStream.close();
            }
            if (open != null) {
                open.close();
            }
            if (out != null) {
                out.close();
            }
        }
        super.active = active;
    }
    
    /**
     * Builds the filtered list, dropping a card whose title matches the last card kept of the same
     * type, so a run of copies appears once. After a title is chosen, a second pass gathers every
     * card whose title starts with it, and runCardDetailView lists their codes. With titles A, A,
     * B of one type in that order, the first list holds cards 0 and 2.
     */
    private void runCardList(final int filterType) {
        this.filterType = filterType;
        int filteredCount = 0;
        this.listMode = this.modeBrowse;
        this.filteredCount = 0;
        for (int i = 0; i < this.cardCount; ++i) {
            if (this.filterType == 0 && this.matchesFilter(i)) {
                this.filteredCards[filteredCount++] = i;
                ++this.filteredCount;
            }
            else if (this.filterType == this.cardType[i]) {
                // The first card of the chosen type is always kept, since matchesFilter needs an
                // earlier entry to compare with.
                if (this.filteredCount == 0) {
                    this.filteredCards[filteredCount++] = i;
                    ++this.filteredCount;
                }
                else if (this.matchesFilter(i)) {
                    this.filteredCards[filteredCount++] = i;
                    ++this.filteredCount;
                }
            }
        }
        if (this.runCardListView()) {
            // Title up to its first stop byte, with no width limit.
            final String title = this.readCardTitle(this.cardOnDisplay, 0);
            this.filteredCount = 0;
            int filteredCount2 = 0;
            for (int j = 0; j < this.cardCount; ++j) {
                if (this.readCardTitle(j, 0).startsWith(title)) {
                    this.filteredCards[filteredCount2++] = j;
                    ++this.filteredCount;
                }
            }
            if (!super.stopped) {
                this.runCardDetailView();
            }
            // A failed download goes back to the main menu and clears the flag; otherwise the card
            // menu replaces the current one.
            if (this.connectFailed) {
                this.setMenu(ChaoticCanvas.mainMenu, 0);
                this.connectFailed = false;
                return;
            }
        }
        this.setMenu(ChaoticCanvas.cardMenu, 1);
    }

    /**
     * Browsable list of card titles. It returns false when the left key leaves, true when a card
     * is chosen, with cardOnDisplay holding its list index, or when stopped. Rows are the font
     * height plus 8: with viewHeight 208, a 40-pixel logo and a 12-pixel font, 7 rows fit, and 3
     * cards would start at y 104 - 30 = 74.
     */
    private boolean runCardListView() {
        boolean b2 = true;
        if (this.stopped) {
            return true;
        }
        boolean b = false;
        this.setSoftKeyLabels("Sort");
        super.active = 13;
        super.bgColor = 4210752;
        super.borderDirty = true;
        syncFrame(0L);
        this.listSelected = 0;
        this.listFirstRow = 0;
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        final int height = FontHelper.getHeight();
        final int n = height + 6 + 2;
        this.listTop = ChaoticCanvas.imgMid.getHeight();
        this.visibleRows = (ChaoticCanvas.viewHeight - 20 - this.listTop) / n;
        if (this.filteredCount < this.visibleRows) {
            this.listTop = ChaoticCanvas.viewHeight / 2 - this.filteredCount * n / 2;
        }
        resetTransition();
        while (!super.stopped && !b) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            // While the logo moves, keys are polled but not acted on.
            if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
                updateTransition(ChaoticCanvas.transitionIn);
            }
            else if (this.filteredCount == 0) {
                if (this.keyInput.softLeft.takePresses() != 0) {
                    b2 = false;
                    b = true;
                }
            }
            else if (this.keyInput.softLeft.takePresses() != 0) {
                b2 = false;
                b = true;
            }
            else if (this.keyInput.selectKey.takePresses() != 0) {
                if (this.filteredCount == 0) {
                    b = true;
                }
                else {
                    this.cardOnDisplay = this.filteredCards[this.listSelected];
                    b = true;
                }
            }
            else if (this.keyInput.upKey.takePresses() != 0) {
                // Up scrolls the window only when the selection is on its first row, wrapping the
                // first row to the end; the selection itself wraps from 0 to the last card.
                if (this.filteredCount >= this.visibleRows && this.listFirstRow == this.listSelected && --this.listFirstRow < 0) {
                    this.listFirstRow = this.filteredCount - 1;
                }
                --this.listSelected;
                if (this.listSelected < 0) {
                    this.listSelected = this.filteredCount - 1;
                }
            }
            else if (this.keyInput.downKey.takePresses() != 0) {
                ++this.listSelected;
                if (this.listSelected >= this.filteredCount) {
                    this.listSelected = 0;
                }
                // Down scrolls the window once the selection reaches the row just past it: with 10
                // cards, 7 rows and first row 0, moving from 6 to 7 makes the first row 1.
                if (this.filteredCount >= this.visibleRows && (this.listFirstRow + this.visibleRows) % this.filteredCount == this.listSelected) {
                    ++this.listFirstRow;
                    if (this.listFirstRow >= this.filteredCount) {
                        this.listFirstRow = 0;
                    }
                }
            }
            syncFrame(currentTimeMillis);
            ++super.tick;
        }
        collectGarbageIf(true);
        return b2;
    }

    /**
     * List of copies of one title showing their codes. Select fetches the chosen copy unless its
     * image is cached, then shows its image (modeDetail, state 10) or its text (modeImage, state
     * 12); the left key or OK returns to the list. A failed download shows a message and ends the
     * view; a failed connection returns so runCardList can reset the menu.
     */
    private void runCardDetailView() {
        if (super.stopped) {
            return;
        }
        boolean b = false;
        this.setSoftKeyLabels("Sort");
        super.active = 15;
        super.bgColor = 4210752;
        super.borderDirty = true;
        syncFrame(0L);
        this.listSelected = 0;
        this.listFirstRow = 0;
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        final int height = FontHelper.getHeight();
        // Rows here are two font heights plus 8.
        final int n = height + height + 6 + 2;
        this.listTop = ChaoticCanvas.imgMid.getHeight();
        this.visibleRows = (ChaoticCanvas.viewHeight - 20 - this.listTop) / n;
        if (this.filteredCount < this.visibleRows) {
            this.listTop = ChaoticCanvas.viewHeight / 2 - this.filteredCount * n / 2;
        }
        resetTransition();
        while (!super.stopped && !b) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.keyInput.poll();
            if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
                updateTransition(ChaoticCanvas.transitionIn);
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
            else {
                if (this.filteredCount == 0) {
                    if (this.keyInput.softLeft.takePresses() != 0) {
                        b = true;
                    }
                }
                else if (this.listMode == this.modeBrowse) {
                    if (this.keyInput.softLeft.takePresses() != 0) {
                        b = true;
                    }
                    else if (this.keyInput.selectKey.takePresses() != 0) {
                        if (this.filteredCount == 0) {
                            b = true;
                        }
                        else {
                            // Loading... is shown while the card's first field, its id, is read
                            // and sent.
                            super.active = 14;
                            syncFrame(0L);
                            final int n2 = this.filteredCards[this.listSelected];
                            final StringBuffer sb = new StringBuffer();
                            this.parsePos = this.cardIdOffset[n2];
                            while (this.cardData[this.parsePos] != 94) {
                                if (this.cardData[this.parsePos] >= 32) {
                                    sb.append((char) this.cardData[this.parsePos]);
                                }
                                ++this.parsePos;
                            }
                            ++this.parsePos;
                            final String string = sb.toString();
                            this.cardOnDisplay = this.filteredCards[this.listSelected];
                            // look for the card among the already downloaded images
                            int n3 = -1;
                            // Every slot up to cacheSize is checked and the last match wins;
                            // unfilled slots keep listIndex -1, which matches no list index.
                            for (int i = 0; i < this.cacheSize; ++i) {
                                System.out.println(new StringBuffer("which  ").append(this.cards[i].listIndex).toString());
                                if (this.cards[i].listIndex == this.cardOnDisplay) {
                                    n3 = i;
                                }
                            }
                            int n5;
                            if (n3 == -1) {
                                final StringBuffer sb2 = new StringBuffer();
                                final int pictureWidth = (ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight) * 5 / 7;
                                final int pictureHeight = ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight;
                                if (!this.useRemoteServer) {
                                    sb2.append(this.localServerUrl);
                                } else {
                                    sb2.append(this.remoteServerUrl);
                                }
                                sb2.append(this.productPage);
                                sb2.append(this.versionQuery);
                                sb2.append(string);
                                sb2.append(this.playerKeyParam);
                                sb2.append(this.sessionKey);
                                sb2.append("&Width=");
                                sb2.append(pictureWidth);
                                sb2.append("&Height=");
                                sb2.append(pictureHeight);
                                final String string2 = sb2.toString();
                                System.out.println(string2);
                                try {
                                    this.fetchUrl(string2);
                                } catch (IOException ex2) {
                                    System.err.println("card image connect failed");
                                    this.connectFailed = true;
                                }
                                this.parsePos = 0;
                                // Result 70 means the card record and image follow; a cached card
                                // is treated as 70 with no request.
                                n5 = this.readInt(this.responseBuffer);
                                if (this.connectFailed) {
                                    return;
                                }
                            } else {
                                this.imageOnDisplay = n3;
                                this.parsePos = 0;
                                n5 = 70;
                            }
                            if (n5 != 70) {
                                this.setSoftKeyLabels("Sort");
                                System.out.println(new StringBuffer("cannot download err  ").append(n5).toString());
                                showDialog(" ", "Card cannot download", true, null, "Back", 0);
                                b = true;
                            } else {
                                if (n3 == -1) {
                                    this.parseCardData();
                                } else {
                                    this.imageOnDisplay = n3;
                                }
                                this.setSoftKeyLabels("List");
                                this.listMode = this.modeDetail;
                                this.cardOnDisplay = this.filteredCards[this.listSelected];
                                super.active = 10;
                            }
                        }
                    } else if (this.keyInput.upKey.takePresses() != 0) {
                        if (this.filteredCount > this.visibleRows && this.listFirstRow == this.listSelected && --this.listFirstRow < 0) {
                            this.listFirstRow = this.filteredCount - 1;
                        }
                        --this.listSelected;
                        if (this.listSelected < 0) {
                            this.listSelected = this.filteredCount - 1;
                        }
                    } else if (this.keyInput.downKey.takePresses() != 0) {
                        ++this.listSelected;
                        if (this.listSelected >= this.filteredCount) {
                            this.listSelected = 0;
                        }
                        if (this.filteredCount > this.visibleRows && (this.listFirstRow + this.visibleRows) % this.filteredCount == this.listSelected) {
                            ++this.listFirstRow;
                            if (this.listFirstRow >= this.filteredCount) {
                                this.listFirstRow = 0;
                            }
                        }
                    }
                } else if (this.listMode == this.modeDetail) {
                    if (this.keyInput.selectKey.takePresses() != 0 || this.keyInput.softLeft.takePresses() != 0) {
                        this.listMode = this.modeBrowse;
                        this.setSoftKeyLabels("Sort");
                        super.active = 15;
                    }
                    if (this.keyInput.softRight.takePresses() != 0) {
                        this.listMode = this.modeImage;
                        this.setSoftKeyLabels("Data");
                        super.active = 12;
                    }
                } else if (this.listMode == this.modeImage) {
                    if (this.keyInput.softLeft.takePresses() != 0) {
                        this.listMode = this.modeBrowse;
                        this.setSoftKeyLabels("Sort");
                        super.active = 15;
                    }
                    if (this.keyInput.softRight.takePresses() != 0) {
                        this.listMode = this.modeDetail;
                        this.setSoftKeyLabels("List");
                        super.active = 10;
                        // Offsets set equal so the image appears without the logo animation.
                        ChaoticCanvas.currentOffset = (ChaoticCanvas.targetOffset = ChaoticCanvas.viewWidth / 2 - this.listTop + ChaoticCanvas.imgMid.getHeight() + ChaoticCanvas.imgMid.getHeight() / 2);
                    }
                }
                // Up and down also scroll the detail text, limited to 0 and maxDetailScroll.
                if (this.keyInput.upKey.takePresses() != 0) {
                    --this.detailScroll;
                    if (this.detailScroll < 0) {
                        this.detailScroll = 0;
                    }
                }
                if (this.keyInput.downKey.takePresses() != 0 && this.detailScroll < this.maxDetailScroll) {
                    ++this.detailScroll;
                }
                syncFrame(currentTimeMillis);
                ++super.tick;
            }
        }
        collectGarbageIf(true);
    }

    /**
     * Decides whether card n differs from the last card kept in filteredCards. Card 0 always
     * counts and a different type counts; otherwise titles are compared byte by byte until a
     * difference or either '^'. A title that is a prefix of the other therefore counts as the
     * same: Abc and Abcd give false. filteredCount must be at least 1 when n is not 0.
     */
    private boolean matchesFilter(final int n) {
        if (n == 0) {
            return true;
        }
        final int n2 = this.cardTitleOffset[n];
        final int n3 = this.filteredCards[this.filteredCount - 1];
        final int n4 = this.cardTitleOffset[n3];
        boolean b2 = false;
        int n5 = 0;
        if (this.cardType[n] != this.cardType[n3]) {
            return true;
        }
        do {
            if (b2) {
                return true;
            }
            if (this.cardData[n2 + n5] != this.cardData[n4 + n5]) {
                b2 = true;
            }
            ++n5;
        } while (this.cardData[n2 + n5] != 94 && this.cardData[n4 + n5] != 94);
        return b2;
    }
    
    /**
     * Lays out the detail text for a cache slot and fills detailLines. Text starts below the title
     * and code rows: with a 14-pixel fontNormal and 12-pixel fontSmall, detailY is 14 + 10 + 14 +
     * 12 = 50, and on a 208-pixel view with an 18-pixel soft key bar 9 lines of 14 pixels fit.
     * Null fields are skipped; flavour texts are wrapped into as many lines as they need, up to
     * 100 each.
     */
    private void loadCardInfo(final int index) {
        this.detailScroll = 0;
        FontHelper.setFont(this.fontNormal);
        int fontHeight = FontHelper.getHeight();
        final int n = fontHeight + 10;
        final int n2 = n + fontHeight;
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        fontHeight = FontHelper.getHeight();
        this.detailY = n2 + fontHeight;
        this.detailBottom = ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight - fontHeight;
        this.detailLineHeight = fontHeight + 2;
        this.detailVisibleLines = (this.detailBottom - this.detailY) / this.detailLineHeight;
        this.detailLineCount = 0;
        if (this.cards[index].kind != null) {
            this.detailLines[this.detailLineCount] = this.cards[index].kind;
            ++this.detailLineCount;
        }
        if (this.cards[index].text != null) {
            this.detailLines[this.detailLineCount] = this.cards[index].text;
            ++this.detailLineCount;
        }
        if (this.cards[index].rarity != null) {
            this.detailLines[this.detailLineCount] = new StringBuffer("Rarity - ").append(this.cards[index].rarity).toString();
            ++this.detailLineCount;
        }
        if (this.cards[index].subtitle != null) {
            this.detailLines[this.detailLineCount] = this.cards[index].subtitle;
            ++this.detailLineCount;
        }
        if (this.cards[index].courage != null) {
            this.detailLines[this.detailLineCount] = new StringBuffer("Courage - ").append(this.cards[index].courage).toString();
            ++this.detailLineCount;
        }
        if (this.cards[index].power != null) {
            this.detailLines[this.detailLineCount] = new StringBuffer("Power - ").append(this.cards[index].power).toString();
            ++this.detailLineCount;
        }
        if (this.cards[index].wisdom != null) {
            this.detailLines[this.detailLineCount] = new StringBuffer("Wisdom - ").append(this.cards[index].wisdom).toString();
            ++this.detailLineCount;
        }
        if (this.cards[index].speed != null) {
            this.detailLines[this.detailLineCount] = new StringBuffer("Speed - ").append(this.cards[index].speed).toString();
            ++this.detailLineCount;
        }
        // Element flags equal to 1 are joined with commas and the last comma removed: air and fire
        // give Air,Fire.
        final StringBuffer sb = new StringBuffer();
        if (this.cards[index].airFlag == 1) {
            sb.append("Air,");
        }
        if (this.cards[index].waterFlag == 1) {
            sb.append("Water,");
        }
        if (this.cards[index].fireFlag == 1) {
            sb.append("Fire,");
        }
        if (this.cards[index].earthFlag == 1) {
            sb.append("Earth,");
        }
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
            this.detailLines[this.detailLineCount] = sb.toString();
            ++this.detailLineCount;
        }
        if (this.cards[index].flavor1 != null) {
            final int length = this.cards[index].flavor1.length();
            // Each pass wraps the remaining text and advances by the length of the line taken,
            // stopping once the whole text is used.
            int n4 = 0;
            String flavor1 = this.cards[index].flavor1;
            for (int i = 0; i < 100; ++i) {
                final String wrapText = wrapText(flavor1);
                n4 += wrapText.length();
                this.detailLines[this.detailLineCount] = wrapText;
                ++this.detailLineCount;
                if (length <= n4) {
                    break;
                }
                flavor1 = this.cards[index].flavor1.substring(n4, length);
            }
        }
        if (this.cards[index].flavor2 != null) {
            final int length3 = this.cards[index].flavor2.length();
            int n5 = 0;
            String flavor2 = this.cards[index].flavor2;
            for (int j = 0; j < 100; ++j) {
                final String wrapText2 = wrapText(flavor2);
                n5 += wrapText2.length();
                this.detailLines[this.detailLineCount] = wrapText2;
                ++this.detailLineCount;
                if (length3 <= n5) {
                    break;
                }
                flavor2 = this.cards[index].flavor2.substring(n5, length3);
            }
        }
        this.maxDetailScroll = this.detailLineCount - this.detailVisibleLines;
    }

    /**
     * Returns the longest start of s that fits in the view width minus 10, broken at a space when
     * there is one. It finds the first prefix that is too wide, steps back from its last character
     * to a space and drops that space; with no space it cuts where the line is full. With room for
     * four characters, ab cdef gives ab, and the next call gets the rest starting with its space.
     */
    private static String wrapText(final String s) {
        int width = ChaoticCanvas.viewWidth;
        width -= 10;
        String string = new String(" ");
        if (FontHelper.getWidth(s) < width) {
            return s;
        }
        int index;
        for (index = 1; index < 1000 && FontHelper.getWidth(string = s.substring(0, index)) <= width; ++index) {
        }
        final int full = --index;
        // break at the last space that still fits, or where the line is full if there is none
        while (index > 0 && string.charAt(index) != ' ') {
            --index;
        }
        return string.substring(0, index > 0 ? index : full);
    }

    /**
     * Draws a centred box of lines: as wide as the widest line (the first gets 16 extra), at least
     * 80, and at least two rows of at least 15 pixels. A single line moves right by 8; a first
     * line of several is indented at least 16. One 60-pixel line on a 176-pixel buffer puts the
     * box reference at x 54 and the text at 72. The array must hold a null after its last line,
     * since each loop tests the entry before the index.
     */
    private static void drawDialog(final Graphics graphics, final String[] array, final int n) {
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        int n2;
        if ((n2 = FontHelper.getHeight()) < 15) {
            n2 = 15;
        }
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; array[i] != null && i < array.length; ++i) {
            int n5 = 0;
            if (i == 0) {
                n5 = 16;
            }
            ++n4;
            if (n3 < FontHelper.getWidth(array[i]) + n5) {
                n3 = FontHelper.getWidth(array[i]) + n5;
            }
        }
        if (n3 < 80) {
            n3 = 80;
        }
        final int rows = n4 < 2 ? 2 : n4;
        final int n6 = (ChaoticCanvas.bufferWidth - n3) / 2 + 6;
        final int n7 = 6 + (ChaoticCanvas.bufferHeight - n2 * rows) / 2;
        graphics.setColor(ChaoticCanvas.colorPalette[1][0]);
        graphics.fillRect(n6 - 3, n7 - 12, n3 + 6, rows * n2 + 2 + 12);
        graphics.setColor(ChaoticCanvas.colorPalette[1][2]);
        graphics.drawRect(n6 - 3, n7 - 12, n3 + 6, rows * n2 + 2 + 12);
        graphics.setColor(ChaoticCanvas.colorPalette[1][1]);
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        for (int j = 0; array[j] != null && j < array.length; ++j) {
            int n8 = (n3 - FontHelper.getWidth(array[j])) / 2;
            if (j == 0) {
                if (n4 == 1) {
                    n8 += 8;
                }
                else if (n8 < 16) {
                    n8 = 16;
                }
            }
            textRenderer.drawText(graphics, array[j], n6 + n8, n7 + j * n2 + 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
    }
    
    /**
     * Reads the login reply into cardData with 1000 zero bytes of spare room after it. A refused
     * connection sets loginRefused and returns cardData as it was.
     */
    private byte[] fetchBytes(final String s) throws IOException {
        DataInputStream openDataInputStream = null;
        ContentConnection open = null;
        ByteArrayOutputStream out = null;
        try {
            open = (ContentConnection) Connector.open(s);
        }
        catch (SecurityException ex) {
            System.out.println("refused login");
            this.loginRefused = true;
            return this.cardData;
        }
        try {
            openDataInputStream = open.openDataInputStream();
            final int length = (int) open.getLength();
            System.out.println(new StringBuffer("net file read length  ").append(length).toString());
            if (length == -1) {
                out = new ByteArrayOutputStream();
                int n;
                while ((n = openDataInputStream.read()) != -1) {
                    out.write(n);
                }
                // extra room for cards appended after an upload
                out.write(new byte[1000]);
                this.cardData = out.toByteArray();
                out.close();
            }
            else {
                // extra room for cards appended after an upload
                this.cardData = new byte[length + 1000];
                openDataInputStream.readFully(this.cardData, 0, length);
            }
        }
        finally {
            if (openDataInputStream != null) {
                openDataInputStream.close();
            }
            if (open != null) {
                open.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return this.cardData;
    }
    
    /**
     * Reads card n's title from its second field, stopping at '^' or one of three other stop
     * bytes; at most 100 characters fit the buffer. With n2 of 0 the plain text is returned.
     * Otherwise n2 is a pixel width: a title measuring more than n2 + 6 is cut at its last space
     * when it has more than one, and gets ... either way, so Big Red Dragon over the limit becomes
     * Big Red...
     */
    private String readCardTitle(final int n, final int n2) {
        final StringBuffer sb = new StringBuffer();
        final char[] array = new char[100];
        this.parsePos = this.cardTitleOffset[n];
        boolean b = false;
        if (n2 == 0) {
            while (!b) {
                if (this.cardData[this.parsePos] == 94 || this.cardData[this.parsePos] == 60 || this.cardData[this.parsePos] == 44 || this.cardData[this.parsePos] == 40) {
                    b = true;
                }
                else if (this.cardData[this.parsePos] >= 32) {
                    sb.append((char) this.cardData[this.parsePos]);
                }
                ++this.parsePos;
            }
            ++this.parsePos;
            return sb.toString();
        }
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        while (!b) {
            if (this.cardData[this.parsePos] == 94 || this.cardData[this.parsePos] == 60 || this.cardData[this.parsePos] == 44 || this.cardData[this.parsePos] == 40) {
                b = true;
            }
            else if (this.cardData[this.parsePos] >= 32) {
                array[n3++] = (char) this.cardData[this.parsePos];
                if ((char) this.cardData[this.parsePos] == ' ') {
                    ++n5;
                }
            }
            ++this.parsePos;
        }
        // too wide: cut at the last space and mark with an ellipsis
        if (FontHelper.measure(array, 0, n3 + 1) > n2 + 6) {
            if (n5 > 1) {
                while (array[--n3] != ' ') {}
                n4 = 1;
            }
            else {
                n4 = 1;
            }
        }
        for (int i = 0; i < n3; ++i) {
            sb.append(array[i]);
        }
        if (n4 != 0) {
            sb.append('.');
            sb.append('.');
            sb.append('.');
        }
        ++this.parsePos;
        return sb.toString();
    }
    
    /**
     * Returns card n's fourth field, the code: starting from the first field it moves to each of
     * the next three '^' and copies the printable bytes up to the fourth, leaving parsePos after
     * it.
     */
    private String readCardCode(final int n) {
        final StringBuffer sb = new StringBuffer();
        this.parsePos = this.cardIdOffset[n];
        while (this.cardData[this.parsePos] != 94) {
            ++this.parsePos;
        }
        do {
            ++this.parsePos;
        } while (this.cardData[this.parsePos] != 94);
        do {
            ++this.parsePos;
        } while (this.cardData[this.parsePos] != 94);
        while (true) {
            ++this.parsePos;
            if (this.cardData[this.parsePos] == 94) {
                ++this.parsePos;
                return sb.toString();
            }
            if (this.cardData[this.parsePos] >= 32) {
                sb.append((char) this.cardData[this.parsePos]);
            }
        }
    }

    /**
     * Draws the card text screen: the title, then the code in groups of four (ABCDEFGHIJKL becomes
     * ABCD EFGH IJKL), then detail lines from detailScroll down. The code needs at least 8
     * characters for the second insert.
     */
    private void drawCardInfo(final Graphics graphics) {
        final StringBuffer sb = new StringBuffer(15);
        int i = this.imageOnDisplay;
        drawBackground(graphics);
        FontHelper.setFont(this.fontNormal);
        final int height = FontHelper.getHeight();
        textRenderer.drawText(graphics, this.cards[i].title, ChaoticCanvas.viewWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
        final int n = 10 + height;
        sb.append(this.cards[i].code);
        sb.insert(4, ' ');
        sb.insert(9, ' ');
        textRenderer.drawText(graphics, sb.toString(), ChaoticCanvas.viewWidth / 2, n, Graphics.TOP | Graphics.HCENTER);
        int n2 = this.detailY;
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        for (i = this.detailScroll; i < this.detailLineCount; ++i) {
            textRenderer.drawText(graphics, this.detailLines[i], ChaoticCanvas.viewWidth / 2, n2, Graphics.TOP | Graphics.HCENTER);
            n2 += this.detailLineHeight;
        }
        this.drawSoftKeys(graphics);
    }
    
    /**
     * Draws the title list once the logo has opened: visible rows from listFirstRow, wrapping to
     * 0, with the selected row in the highlight font inside a box, and arrows when not every card
     * fits. Titles are shortened to imgMid's width, cached just before by drawTransition.
     */
    private void drawCardList(final Graphics graphics) {
        ChaoticCanvas.targetOffset = ChaoticCanvas.viewWidth / 2 - this.listTop + ChaoticCanvas.imgMid.getHeight() + ChaoticCanvas.imgMid.getHeight() / 2;
        drawTransition(graphics, true);
        if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
            return;
        }
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        if (this.filteredCount == 0) {
            textRenderer.drawText(graphics, "No Cards", ChaoticCanvas.viewWidth / 2, ChaoticCanvas.viewHeight / 2, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics);
            return;
        }
        final int height = FontHelper.getHeight();
        int rows = this.visibleRows;
        if (this.filteredCount < this.visibleRows) {
            rows = this.filteredCount;
        }
        int listTop = this.listTop;
        int listFirstRow = this.listFirstRow;
        for (int n = 0; n < rows; ++n) {
            if (listFirstRow >= this.filteredCount) {
                listFirstRow = 0;
            }
            if (listFirstRow == this.listSelected) {
                FontHelper.setFont(ChaoticCanvas.fontSmallHighlight);
            }
            else {
                FontHelper.setFont(ChaoticCanvas.fontSmall);
            }
            final String title = this.readCardTitle(this.filteredCards[listFirstRow], ChaoticCanvas.imageWidth);
            textRenderer.drawText(graphics, title, ChaoticCanvas.viewWidth / 2, listTop, Graphics.TOP | Graphics.HCENTER);
            if (listFirstRow == this.listSelected) {
                graphics.setColor(16776960);
                final int n3 = FontHelper.getWidth(title) + 10;
                graphics.drawRect(ChaoticCanvas.viewWidth / 2 - n3 / 2 - 4, listTop - 4, n3 + 6, height + 6);
            }
            listTop += height + 6;
            ++listFirstRow;
            if (listFirstRow >= this.filteredCount) {
                listFirstRow = 0;
            }
        }
        if (this.filteredCount > this.visibleRows) {
            graphics.drawImage(this.arrowUp, ChaoticCanvas.viewWidth - 4, 8, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(this.arrowDown, ChaoticCanvas.viewWidth - 4, ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
        }
        this.drawSoftKeys(graphics);
    }
    
    /**
     * Draws the copies screen: the title of the first visible card on two lines above listTop,
     * then the codes of the visible copies with the selected one boxed. A title measuring more
     * than 6 pixels with more than one space is split at its last space, which starts the second
     * line: Big Red Dragon gives Big Red and a second line beginning with a space.
     */
    private void drawCardDetail(final Graphics graphics) {
        ChaoticCanvas.targetOffset = ChaoticCanvas.viewWidth / 2 - this.listTop + ChaoticCanvas.imgMid.getHeight() + ChaoticCanvas.imgMid.getHeight() / 2;
        drawTransition(graphics, true);
        if (ChaoticCanvas.currentOffset != ChaoticCanvas.targetOffset) {
            return;
        }
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        if (this.filteredCount == 0) {
            textRenderer.drawText(graphics, "No Cards", ChaoticCanvas.viewWidth / 2, ChaoticCanvas.viewHeight / 2, Graphics.TOP | Graphics.HCENTER);
            this.drawSoftKeys(graphics);
            return;
        }
        final int height = FontHelper.getHeight();
        int rows = this.visibleRows;
        if (this.filteredCount < this.visibleRows) {
            rows = this.filteredCount;
        }
        final int titleY = this.listTop - height;
        int listFirstRow = this.listFirstRow;
        final int cardIndex = this.filteredCards[listFirstRow];
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        final char[] chars = new char[100];
        this.parsePos = this.cardTitleOffset[cardIndex];
        boolean done = false;
        int cut = 0;
        int count = 0;
        int spaces = 0;
        while (!done) {
            if (this.cardData[this.parsePos] != 94 && this.cardData[this.parsePos] != 60 && this.cardData[this.parsePos] != 44 && this.cardData[this.parsePos] != 40) {
                if (this.cardData[this.parsePos] >= 32) {
                    final char c = (char) this.cardData[this.parsePos];
                    chars[count] = c;
                    if (c == ' ') {
                        ++spaces;
                    }
                    ++count;
                    ++cut;
                }
            }
            else {
                done = true;
            }
            ++this.parsePos;
        }
        ++this.parsePos;
        // long titles are split over two lines at the last space
        if (FontHelper.measure(chars, 0, cut + 1) > 6 && spaces > 1) {
            do {
                --cut;
            } while (chars[cut] != ' ');
        }
        for (int i = 0; i < cut; ++i) {
            sb.append(chars[i]);
        }
        if (cut != count) {
            for (int i = cut; i < count; ++i) {
                sb2.append(chars[i]);
            }
        }
        this.titleLine1 = sb.toString();
        this.titleLine2 = sb2.toString();
        textRenderer.drawText(graphics, this.titleLine1, ChaoticCanvas.viewWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
        final int secondY = titleY + height + 2;
        textRenderer.drawText(graphics, this.titleLine2, ChaoticCanvas.viewWidth / 2, secondY, Graphics.TOP | Graphics.HCENTER);
        // Codes start two rows plus 2 below the second title line.
        int n2 = secondY + (height << 1) + 2;
        for (int n = 0; n < rows; ++n) {
            if (listFirstRow >= this.filteredCount) {
                listFirstRow = 0;
            }
            if (listFirstRow == this.listSelected) {
                FontHelper.setFont(ChaoticCanvas.fontSmallHighlight);
            }
            else {
                FontHelper.setFont(ChaoticCanvas.fontSmall);
            }
            final String code = this.readCardCode(this.filteredCards[listFirstRow]);
            textRenderer.drawText(graphics, code, ChaoticCanvas.viewWidth / 2, n2, Graphics.TOP | Graphics.HCENTER);
            if (listFirstRow == this.listSelected) {
                graphics.setColor(16776960);
                final int n3 = FontHelper.getWidth(code) + 10;
                graphics.drawRect(ChaoticCanvas.viewWidth / 2 - n3 / 2 - 4, n2 - 4, n3 + 6, height + 6);
            }
            n2 += height + 6;
            ++listFirstRow;
            if (listFirstRow >= this.filteredCount) {
                listFirstRow = 0;
            }
        }
        if (this.filteredCount > this.visibleRows) {
            graphics.drawImage(this.arrowUp, ChaoticCanvas.viewWidth - 4, 8, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(this.arrowDown, ChaoticCanvas.viewWidth - 4, ChaoticCanvas.viewHeight - ChaoticCanvas.softKeyHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
        }
        this.drawSoftKeys(graphics);
    }

    /**
     * Parses a number from parsePos to the next '^', taking bytes 48 to 57 as decimal digits and
     * ignoring others, then steps past the '^'. After 21 bytes without a '^' it gives up and
     * returns 0. 50^ yields 50 and moves 3 bytes; %1234^ yields 1234.
     */
    private int readInt(final byte[] array) {
        int n = 0;
        int n2 = 0;
        while (array[this.parsePos] != 94) {
            if (array[this.parsePos] >= 48 && array[this.parsePos] <= 57) {
                n = n * 10 + (array[this.parsePos] - 48);
            }
            ++this.parsePos;
            if (++n2 > 20) {
                return 0;
            }
        }
        ++this.parsePos;
        return n;
    }
    
    /**
     * Gameplay loop: shows a full progress bar, then runs state 4 until stopped, until a game over
     * is acknowledged, returning true, or until quitting is confirmed, returning false with
     * gameOver set. While busy or hidden it waits instead of reading keys.
     */
    private boolean runGameLoop() {
        if (super.stopped) {
            return true;
        }
        super.bgColor = 4210752;
        super.borderDirty = true;
        super.active = 5;
        this.setProgress(0);
        this.setProgress(100);
        boolean b = true;
        super.active = 4;
        while (!super.stopped) {
            if (ChaoticCanvas.busy || super.hidden) {
                waitFor(super.pauseLock, super.pauseFlag, Integer.MAX_VALUE);
            }
            else {
                if (ChaoticCanvas.gameOverShown && (this.keyInput.selectKey.takePresses() != 0 || this.keyInput.clearKey.takePresses() != 0)) {
                    b = true;
                    break;
                }
                // Helpers.padding() is compared with Quit and Resume to decide what the left key
                // does.
                if (this.keyInput.softLeft.takePresses() != 0 && Helpers.padding().compareTo("Quit") == 0 && showDialog("Quit", "\nAre you sure you want to quit this game? If you choose to quit, the current status of your game will be saved.", true, "Yes", "No", 0) == 0) {
                    b = false;
                    ChaoticCanvas.gameOver = true;
                    super.tick = 0;
                    ChaoticCanvas.paused = false;
                    break;
                }
                if (this.keyInput.softLeft.takePresses() != 0 && Helpers.padding().startsWith("Resume")) {
                    super.active = 4;
                    ChaoticCanvas.paused = false;
                    this.keyInput.clear(3);
                }
                final long currentTimeMillis = System.currentTimeMillis();
                this.keyInput.poll();
                if (ChaoticCanvas.paused) {
                    this.updateScroll();
                    if (this.keyInput.selectKey.takePresses() == 0 && this.keyInput.clearKey.takePresses() == 0) {
                    }
                }
                else {
                    ++super.tick;
                }
                syncFrame(currentTimeMillis);
                // The first frame after gameOver puts one line, Game Over, in statusMessages, with
                // the null after it ending the list.
                if (ChaoticCanvas.gameOver && !ChaoticCanvas.gameOverShown) {
                    ChaoticCanvas.gameOverShown = true;
                    this.statusMessages[0] = "Game Over";
                    this.statusMessages[1] = null;
                }
            }
        }
        if (super.stopped) {
            return true;
        }
        super.active = 0;
        return b;
    }
    
    /**
     * Thread body: shows the canvas, sets up the buffer and fonts, calls loadStore for record 0,
     * the username, creates ten empty cache entries, then loads art and fonts for the size class.
     * Widths up to 150 are small; up to 200, or wider with a height of at most 260, medium;
     * anything else large, so 240 by 320 is large and 240 by 260 medium. It then loops: assets and
     * cache size, login, main menu, and verification while runVerifyCard returns 4.
     */
    public final void run() {
        Thread.yield();
        Display.getDisplay(this.midlet).setCurrent(this);
        super.setupBuffer("Chaotic08");
        FontHelper.initialize(Bootstrap.fontMetrics, 16);
        textRenderer.defineFont("wht9n", 0, -1, 0);
        Display.getDisplay(this.midlet);
        textRenderer.defineFont("blk9n", 0, 0, 0);
        this.username = "";
        this.loadStore(0, false);
        this.cards = new CardEntry[10];
        for (int i = 0; i < 10; ++i) {
            this.cards[i] = new CardEntry(this, i);
            this.cards[i].listIndex = -1;
        }
        if (ChaoticCanvas.viewWidth <= 150) {
            ChaoticCanvas.screenSizeClass = 0;
            try {
                ChaoticCanvas.imgTop = loadImage("/art/small/chaostop.png");
                ChaoticCanvas.imgBottom = loadImage("/art/small/chaosbot.png");
                ChaoticCanvas.imgMid = loadImage("/art/small/chaosmid.png");
                ChaoticCanvas.imgTopDark = loadImage("/art/small/chaostopdark.png");
                ChaoticCanvas.imgBottomDark = loadImage("/art/small/chaosbotdark.png");
                ChaoticCanvas.imgMid3 = loadImage("/art/small/chaosmid3.png");
                ChaoticCanvas.imgMid4 = loadImage("/art/small/chaosmid4.png");
                ChaoticCanvas.imgMid5 = loadImage("/art/small/chaosmid5.png");
            }
            catch (IOException ex) {
                System.out.println("image load err");
            }
            textRenderer.defineFont("wht9", 0, 16777215, 0);
            textRenderer.defineFont("red9", 0, 16711680, 0);
            textRenderer.defineFont("wht7", 1, 16777215, 0);
            textRenderer.defineFont("red7", 1, 16711680, 0);
            this.fontNormal = "wht9";
            this.fontHighlight = "red9";
            ChaoticCanvas.fontSmall = "wht7";
            ChaoticCanvas.fontSmallHighlight = "red7";
            this.fontTiny = "wht7";
        }
        else if ((ChaoticCanvas.viewWidth > 150 && ChaoticCanvas.viewWidth <= 200) || (ChaoticCanvas.viewWidth > 200 && ChaoticCanvas.viewHeight <= 260)) {
            ChaoticCanvas.screenSizeClass = 1;
            try {
                ChaoticCanvas.imgTop = loadImage("/art/medium/chaostop.png");
                ChaoticCanvas.imgBottom = loadImage("/art/medium/chaosbot.png");
                ChaoticCanvas.imgMid = loadImage("/art/medium/chaosmid.png");
                ChaoticCanvas.imgTopDark = loadImage("/art/medium/chaostopdark.png");
                ChaoticCanvas.imgBottomDark = loadImage("/art/medium/chaosbotdark.png");
                ChaoticCanvas.imgMid3 = loadImage("/art/medium/chaosmid3.png");
                ChaoticCanvas.imgMid4 = loadImage("/art/medium/chaosmid4.png");
                ChaoticCanvas.imgMid5 = loadImage("/art/medium/chaosmid5.png");
            }
            catch (IOException ex2) {
                System.out.println("image load err");
            }
            textRenderer.defineFont("wht12", 3, 16777215, 0);
            textRenderer.defineFont("red12", 3, 16711680, 0);
            textRenderer.defineFont("wht9", 0, 16777215, 0);
            textRenderer.defineFont("red9", 0, 16711680, 0);
            textRenderer.defineFont("wht7", 1, 16777215, 0);
            textRenderer.defineFont("red7", 1, 16711680, 0);
            this.fontNormal = "wht12";
            this.fontHighlight = "red12";
            ChaoticCanvas.fontSmall = "wht9";
            ChaoticCanvas.fontSmallHighlight = "red9";
            this.fontTiny = "wht7";
        }
        else {
            ChaoticCanvas.screenSizeClass = 2;
            try {
                ChaoticCanvas.imgTop = loadImage("/art/large/chaostop.png");
                ChaoticCanvas.imgBottom = loadImage("/art/large/chaosbot.png");
                ChaoticCanvas.imgMid = loadImage("/art/large/chaosmid.png");
                ChaoticCanvas.imgTopDark = loadImage("/art/large/chaostopdark.png");
                ChaoticCanvas.imgBottomDark = loadImage("/art/large/chaosbotdark.png");
                ChaoticCanvas.imgMid3 = loadImage("/art/large/chaosmid3.png");
                ChaoticCanvas.imgMid4 = loadImage("/art/large/chaosmid4.png");
                ChaoticCanvas.imgMid5 = loadImage("/art/large/chaosmid5.png");
            }
            catch (IOException ex3) {
                System.out.println("image load err");
            }
            textRenderer.defineFont("yel9n", 2, 16777215, 0);
            textRenderer.defineFont("red9n", 2, 16711680, 0);
            textRenderer.defineFont("wht12", 3, 16777215, 0);
            textRenderer.defineFont("red12", 3, 16711680, 0);
            textRenderer.defineFont("wht7", 5, 16777215, 0);
            textRenderer.defineFont("red7", 5, 16711680, 0);
            this.fontNormal = "yel9n";
            this.fontHighlight = "red9n";
            ChaoticCanvas.fontSmall = "wht12";
            ChaoticCanvas.fontSmallHighlight = "red12";
            this.fontTiny = "wht7";
        }
        FontHelper.setFont(ChaoticCanvas.fontSmall);
        // The soft key bar is fontSmall's height plus 6, so later layouts depend on the font
        // chosen above.
        ChaoticCanvas.softKeyHeight = FontHelper.getHeight() + 6;
        System.out.println(new StringBuffer("Screen Size is ").append(ChaoticCanvas.screenSizeClass).toString());
        this.loginRefused = false;
        this.connectFailed = false;
        this.keyInput.clear(3);
        int nextState = 0;
        try {
            while (!super.stopped) {
                switch (nextState) {
                    case 0: {
                        this.loadAssets();
                        this.computeCacheSize();
                        nextState = 2;
                        break;
                    }
                    case 2: {
                        this.runLoginScreen();
                        // After a refused login the midlet is told to close.
                        if (this.loginRefused) {
                            this.showDialog("Exiting", "Exiting...", true, null, null, 10);
                            this.midlet.destroyApp(false);
                            this.midlet.notifyDestroyed();
                        }
                        nextState = 1;
                        break;
                    }
                    case 1: {
                        this.connectFailed = false;
                        this.runMainMenu(true);
                        // menuAction 1 moves to verification; any other outcome runs the main menu
                        // again.
                        if (!super.stopped && this.menuAction == 1) {
                            nextState = 4;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        nextState = this.runVerifyCard();
                        break;
                    }
                    case 3: {
                        this.runGameLoop();
                        nextState = 1;
                        break;
                    }
                }
            }
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
        }

    }

    /**
     * Throws any Throwable unchecked: the cast to the type parameter is erased, so a checked
     * exception leaves without a throws clause. It never returns, and callers write throw
     * rethrow(t) so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        final String[] array = new String[9];
        array[0] = "Yes";
        array[1] = "No";
        array[2] = "Select";
        array[3] = "Back";
        array[4] = "Exit";
        array[5] = "Ok";
        array[6] = "Pause";
        array[7] = "Resume";
        array[8] = "Done";
        screenSizeClass = 1;
        // mainMenu's entry 0 matches no soft key prefix, so the main menu shows no soft keys;
        // cardMenu's entry 0 gives a left Main key.
        mainMenu = new String[] { "Main", "Select", "Exit", "Verify Card", "View Cards", "Help", "Exit" };
        cardMenu = new String[] { "View Cards", "Select", "Back", "All", "Creature", "Attack", "Battlegear", "Location", "Mugic" };
        ChaoticCanvas.menuStackDepth = 0;
        // Room for three pushed menus.
        ChaoticCanvas.menuStack = new String[3][];
        ChaoticCanvas.menuStackSelection = new int[3];
        ChaoticCanvas.scrollVelocity = 0;
        ChaoticCanvas.softKeyHeight = 0;
        splashState = 0;
        ChaoticCanvas.targetOffset = 0;
        ChaoticCanvas.transitionDelay = 5;
        ChaoticCanvas.currentOffset = 0;
        ChaoticCanvas.transitionIn = true;
        // Two bytes per pixel plus 25 percent, from the view size known at class initialisation:
        // 176 by 208 would give 91520 bytes.
        ChaoticCanvas.bufferSize = (ChaoticCanvas.viewHeight * ChaoticCanvas.viewWidth << 1) * 125 / 100;
        ChaoticCanvas.bannerDone = false;
        ChaoticCanvas.blinkCounter = 0;
        ChaoticCanvas.bannerStep = 0;
        ChaoticCanvas.bannerX = 0;
        ChaoticCanvas.bannerY = 0;
        ChaoticCanvas.bannerWidth = 0;
        ChaoticCanvas.bannerHeight = 0;
        ChaoticCanvas.bannerTextY = 0;
        ChaoticCanvas.bannerSpeed = 0;
        ChaoticCanvas.gameOver = true;
        ChaoticCanvas.gameOverShown = false;
        ChaoticCanvas.paused = false;
        keyCodeMap = new int[] { 0, 10, 8, 9, 2, 0, 1, 6, 4, 5 };
        bitMasks = new int[] { -1, 64, 192, -1, 128, 96, 160, 128, 0, 32, 224, 0, -1, 64, 192, -1 };
        colorPalette = new int[][] { { 14737632, 0, 0 }, { 0, -1, 12632256 } };
        final String[] array2 = { "Yes", "No" };
    }
}
