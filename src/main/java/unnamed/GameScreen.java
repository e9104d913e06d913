/*
 * Base for full-screen MIDP game screens that centre a fixed logical view on the physical display
 * and frame it with a solid border. Subclasses draw the view in drawContent, which paint calls
 * through an optional back buffer, while a game loop paces itself with syncFrame: it requests a
 * repaint, waits on repaintLock until notifyWaiter sets repaintFlag, then waits on pauseLock for
 * the rest of the frame time. showDialog runs its own modal loop over the same key input and frame
 * pacing, and reportStorageError reuses it to show storage errors. loadStore and saveStore keep
 * one serialized record in a record store named after the string given to setupBuffer, which, like
 * the static midlet, must be set up before painting or storage calls. Static helpers read a
 * sequential resource bundle, patch PNG palettes and draw frames from sprite grids.
 */
package unnamed;

import com.dorladex.util.KeyMap;
import com.dorladex.util.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The screen is abstract: subclasses supply the layout array, the drawing and the state
 * serialization that the dialog and storage code call back into.
 */
public abstract class GameScreen extends GameCanvas implements CommandListener {
   /**
    * Must be assigned before setupBuffer, syncFrame or openResourceIndex run, since each passes it
    * to the platform.
    */
   public static Midlet midlet;

   public static Form form;

   /**
    * When true, paint draws nothing and the dialog loop exits on its next check.
    */
   protected boolean stopped = false;

   /**
    * Static, so it reflects the visibility of whichever screen was notified last.
    */
   public static boolean hidden = false;

   /**
    * Created only when the platform canvas is not double-buffered; null means paint draws straight
    * onto the screen Graphics.
    */
   private Image backBuffer;

   private Graphics backGraphics;

   /**
    * Set whenever the area outside the view may have been overwritten; paint fills the border once
    * and clears it.
    */
   protected boolean borderDirty = true;

   /**
    * Target frame length in milliseconds used by syncFrame.
    */
   private int frameDelay = 100;

   /**
    * Frame counter; showDialog resets it and compares it with its timeout.
    */
   protected int tick = 0;

   protected int bgColor;

   /**
    * Zero blocks all drawing in paint; showDialog sets it to 1 and restores the caller's value
    * afterwards.
    */
   protected int active = 0;

   private int screenWidth;

   private int screenHeight;

   /**
    * Screen position of the view's top-left corner, computed in setupBuffer.
    */
   private int offsetX;

   private int offsetY;

   public static final int viewWidth = Bootstrap.logicalWidth;

   public static final int viewHeight = Bootstrap.logicalBottom - Bootstrap.logicalTop;

   protected static final int bufferWidth = viewWidth;

   protected static final int bufferHeight = viewHeight;

   protected static final int centerX = bufferWidth / 2;

   protected static final int centerY = bufferHeight / 2;

   public static Object pauseLock = new Object();

   /**
    * One-element arrays let the static notifyWaiter and waitFor set and clear a boolean shared
    * between threads while holding the matching lock.
    */
   public static boolean[] pauseFlag = new boolean[1];

   public static Object repaintLock = new Object();

   public static boolean[] repaintFlag = new boolean[1];

   public static KeyMap keyInput = new KeyMap();

   public static FontHelper textRenderer = new FontHelper();

   public static Helpers keyMapper = new Helpers();

   private static Command okCommand = new Command("Ok", Command.OK, 1);

   private static Command yesCommand = new Command("Yes", Command.OK, 1);

   private static Command noCommand = new Command("No", Command.CANCEL, 1);

   private String dialogText;

   private int dialogResult;

   private int lineCount;

   private int scrollOffset;

   private int maxScroll;

   private int dialogTop;

   private int dialogHeight;

   /**
    * Boundaries of the wrapped dialog lines: line i spans lineStarts[i] to lineStarts[i + 1] in
    * dialogText, so it holds lineCount + 1 entries.
    */
   private int[] lineStarts;

   private int[] layout;

   private boolean centered;

   private String leftLabel;

   private String rightLabel;

   private byte[] recordData;

   private String recordName;

   private RecordStore recordStore;

   /**
    * Once set by a storage error it stays true, and every later loadStore returns -1.
    */
   private boolean storageFailed;

   /**
    * CRC table built on first use by loadPngPalette and kept for later calls.
    */
   private static int[] crcTable;

   private static String resourceName;

   private static InputStream resourceInput;

   private static DataInputStream resourceData;

   private static String[] resourceNames;

   private static int[] resourceSizes;

   /**
    * Number of bundle entries already handed out; it is compared with resourceCount to stop
    * reading past the last entry.
    */
   private static int resourceIndex;

   private static int resourceCount;

   /**
    * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
    */
   public GameScreen() {
      super(false);
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      new Random(System.currentTimeMillis());
      storageFailed = false;

      setFullScreenMode(true);
   }

   /**
    * Records the store name and centres the view: with a 240-pixel-wide screen and a 176-pixel
    * view, offsetX is (240 - 176) / 2 = 32. offsetY also adds Bootstrap.logicalTop to the centred
    * position.
    */
   protected final void setupBuffer( String recordName ) {
      this.recordName = recordName;
      Display.getDisplay(midlet);
      screenWidth = getWidth();
      screenHeight = getHeight();
      offsetX = (screenWidth - viewWidth) / 2;
      offsetY = (Bootstrap.logicalTop + (screenHeight - viewHeight) / 2);
      // A back buffer is made only when the platform does not already buffer, so paint can compose
      // off-screen and blit once.
      if (!isDoubleBuffered()) {
         this.backBuffer = Image.createImage(viewWidth, viewHeight);
         this.backGraphics = this.backBuffer.getGraphics();
      }
   }

   /**
    * Codes of 1000 or more are passed through as their own action; smaller codes are mapped with
    * getGameAction, and the key is recorded as released.
    */
   protected void keyReleased(int key) {
      key = Helpers.identity(key);
      keyInput.setKey(
         key, (key >= 1000) ? key : getGameAction(key), false);
   }

   /**
    * Same mapping as keyReleased, but the key is recorded as pressed.
    */
   protected void keyPressed(int key) {
      key = Helpers.identity(key);
      keyInput.setKey(
         key, (key >= 1000) ? key : getGameAction(key), true);
   }

   /**
    * Key state is cleared so input seen before the screen was hidden does not carry over.
    */
   protected void hideNotify() {
      hidden = true;
      keyInput.clear(3);
   }

   /**
    * Something may have covered the border while hidden, so it is redrawn, and any thread waiting
    * on pauseLock in syncFrame is woken at once.
    */
   protected void showNotify() {
      borderDirty = true;
      hidden = false;
      keyInput.clear(3);
      notifyWaiter(pauseLock, pauseFlag);
   }

   protected abstract int[] getLayout();

   protected abstract void drawContent(Graphics g);

   public void paint(Graphics g) {
      try {
         // With active 0 nothing is drawn, not even the border.
         if (this.stopped || this.active == 0) {
            return;
         }

         // Without a back buffer the screen Graphics is used directly, shifted to the view origin
         // and clipped to the view so content cannot spill into the border.
         Graphics offScreen = (this.backBuffer == null)
            ? g
            : this.backGraphics;
         if (this.backBuffer == null) {
            g.translate(this.offsetX, this.offsetY);
            offScreen.setClip(0, 0, viewWidth, viewHeight);
         }

         this.drawContent(offScreen);
         if (this.backBuffer == null) {
            // Undoes the translation; offScreen is the same object as g on this path.
            offScreen.translate(-this.offsetX, -this.offsetY);
         } else {
            g.drawImage(
               this.backBuffer, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
         }

         // Four strips surround the view: top at full width, left and right beside the view,
         // bottom at full width. With a 320-high screen, offsetY 40 and viewHeight 208, the bottom
         // strip starts at 248 and is 72 high.
         if (this.borderDirty) {
            if (this.backBuffer == null) {
               // Widens the clip again, since the direct-draw path left it limited to the view.
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            g.setColor(this.bgColor);
            g.fillRect(0, 0, this.screenWidth, this.offsetY);
            g.fillRect(0, this.offsetY, this.offsetX, viewHeight);
            g.fillRect(
               this.offsetX + viewWidth,
               this.offsetY,
               this.screenWidth - (this.offsetX + viewWidth),
               viewHeight);
            g.fillRect(
               0,
               this.offsetY + viewHeight,
               this.screenWidth,
               this.screenHeight - (this.offsetY + viewHeight));
            this.borderDirty = false;
         }
      } catch (NullPointerException e) {
         System.err.println("NPE in paint()");
         e.printStackTrace();
      }

   }

   /**
    * Any command only wakes the thread paused on pauseLock.
    */
   public void commandAction(Command c, Displayable d) {
      notifyWaiter(pauseLock, pauseFlag);
   }

   /**
    * Wraps the text in place, sizes and positions the dialog, then loops frame by frame until a
    * key or the timeout ends it. It returns 0 for select, left or the left soft key and 1 for
    * right or the right soft key.
    */
   public final int showDialog(
      String title,
      String text,
      boolean centered,
      String yes,
      String no,
      int timeout) {

      int savedState = this.active;
      int savedColor = this.bgColor;
      this.centered = centered;
      this.layout = this.getLayout();
      this.leftLabel = Helpers.space();
      this.rightLabel = Helpers.padding();
      keyInput.clear(3);
      this.tick = 0;
      textRenderer.defineFont("diaFont", 6, -1, 0);
      FontHelper.setFont("diaFont");
      // Leaves a margin of 14 pixels inside the buffer width for the wrapped text.
      int maxWidth = bufferWidth - 14;
      // The text is copied 30 chars in, so the wrapped output written from
      // the start of the array stays behind the read position.
      char[] chars = new char[text.length() + 30];
      text.getChars(0, text.length(), chars, 30);
      int out = 0;
      int pos = 30;
      int lineStart = 30;

      while (pos < chars.length && chars[pos] != '\0') {
         if (chars[pos] == '\n') {
            chars[out++] = chars[pos++];
            lineStart = pos;
            continue;
         }

         int wordEnd;
         for (wordEnd = pos; wordEnd < chars.length && chars[wordEnd] == ' '; ++wordEnd) {
         }

         // Spaces at the end or just before a newline are dropped.
         if (wordEnd == chars.length || chars[wordEnd] == '\n') {
            pos = wordEnd;
            continue;
         }

         int wordStart = wordEnd;
         for (; wordEnd < chars.length && chars[wordEnd] != ' ' && chars[wordEnd] != '\n'; ++wordEnd) {
         }

         if (FontHelper.measure(chars, wordStart, wordEnd - wordStart) < maxWidth) {
            // Measuring from lineStart covers everything already on the current line plus this
            // word and its leading spaces.
            if (FontHelper.measure(chars, lineStart, wordEnd - lineStart) < maxWidth) {
               while (pos < wordEnd) {
                  chars[out++] = chars[pos++];
               }
               continue;
            }

            // the word fits on a line of its own: break before it
            chars[out++] = '\n';
            // Leading spaces are skipped so the new line starts with the word, which the next pass
            // copies because it now begins at lineStart.
            while (chars[pos] == ' ') {
               ++pos;
            }

            lineStart = pos;
            continue;
         }

         // the word is wider than a line: split it where the line is full
         while (FontHelper.measure(chars, lineStart, pos - lineStart + 1) < maxWidth) {
            chars[out++] = chars[pos++];
         }

         chars[out++] = '\n';
         lineStart = pos;
      }

      String wrapped = new String(chars, 0, out);
      boolean done = false;
      if (title.startsWith("Help")) {
         // Help dialogs use the largest multiple of the font height that fits the buffer, shrunk
         // below the layout's second value minus the soft key height and 10. With a buffer 208
         // high and a font 10 high the start is 200; with a limit of 180 - 20 - 10 = 150 it
         // shrinks to 140.
         this.dialogHeight = bufferHeight / FontHelper.getHeight() * FontHelper.getHeight();

         while (this.dialogHeight >= this.layout[1] - ChaoticCanvas.softKeyHeight - 10) {
            this.dialogHeight -= FontHelper.getHeight();
         }

         this.dialogTop = 20;
      }

      int lines = 0;
      int length;

      for (length = 0; length < wrapped.length() && wrapped.charAt(length) != '\0'; ++length) {
         if (wrapped.charAt(length) == '\n') {
            ++lines;
         }
      }

      if (!title.startsWith("Help")) {
         // Other dialogs are sized to their text and centred vertically, raised by half the soft
         // key height.
         this.dialogHeight = FontHelper.getHeight() * (lines + 1);
         this.dialogTop = bufferHeight / 2 - this.dialogHeight / 2 - ChaoticCanvas.softKeyHeight / 2;
      }

      boolean endsWithNewline = true;
      // A final line without a trailing newline is counted here, after the height was set from the
      // newline count.
      if (wrapped.charAt(length - 1) != '\n') {
         ++lines;
         endsWithNewline = false;
      }

      this.lineCount = lines;
      this.scrollOffset = 0;
      this.dialogResult = 0;
      // Scroll range in pixels: 12 lines of height 10 in an 80-pixel dialog give 120 - 80 = 40;
      // text that fits gives 0.
      this.maxScroll = lines * FontHelper.getHeight() - this.dialogHeight;
      if (this.maxScroll < 0) {
         this.maxScroll = 0;
      }

      this.lineStarts = new int[lines + 1];
      this.lineStarts[0] = 0;
      if (!endsWithNewline) {
         this.lineStarts[lines] = wrapped.length();
      }

      int next = 1;

      for (int index = 0; index < length; ++index) {
         if (wrapped.charAt(index) == '\n') {
            this.lineStarts[next++] = index;
         }
      }

      this.dialogText = wrapped;
      // A nonzero active lets paint draw. The caller's state and colour are restored when the
      // dialog ends.
      this.active = 1;

      while (!this.stopped && !done) {
         long frameStart = System.currentTimeMillis();
         keyInput.poll();
         // Select ends the dialog only when the labels read Yes and No or start with Ok; otherwise
         // the press is consumed and ignored.
         if (keyInput.selectKey.takePresses() != 0) {
            String left = Helpers.space();
            String right = Helpers.padding();
            if (left.startsWith("Yes") && right.startsWith("No")) {
               this.dialogResult = 0;
               break;
            }

            if (left.startsWith("Ok")) {
               this.dialogResult = 0;
               break;
            }
         }

         // Arrow keys set done, so this frame still scrolls and repaints, while the soft keys
         // below break out at once.
         if (keyInput.left.takePresses() != 0) {
            this.dialogResult = 0;
            done = true;
         }

         if (keyInput.right.takePresses() != 0) {
            this.dialogResult = 1;
            done = true;
         }

         if (keyInput.softLeft.takePresses() != 0) {
            this.dialogResult = 0;
            break;
         }

         if (keyInput.softRight.takePresses() != 0) {
            this.dialogResult = 1;
            break;
         }

         // Presses on up count negative and down positive; a held key with no new press still
         // scrolls one line per frame.
         int step = -keyInput.upKey.takePresses();
         if (step == 0 && keyInput.upKey.isHeld()) {
            step = -1;
         }

         int move = step + keyInput.downKey.takePresses();
         if (move == 0 && keyInput.downKey.isHeld()) {
            move = 1;
         }

         this.scrollOffset += move * FontHelper.getHeight();
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
         } else if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
         }

         this.syncFrame(frameStart);
         ++this.tick;
         // The timeout applies only when neither button label is given; a timeout of 0 closes
         // after the first frame.
         if (yes == null && no == null && this.tick >= timeout) {
            done = true;
         }
      }

      // A final repaint, whose wait only sleeps 10 ms, before the caller's state and border are
      // restored.
      this.syncFrame(0L);
      this.active = savedState;
      this.bgColor = savedColor;
      this.borderDirty = true;
      textRenderer.unloadFont("diaFont");
      return this.dialogResult;
   }

   /**
    * Draws the dialog panel, scroll arrows and the visible lines of the wrapped text, using the
    * position and scroll values set by showDialog.
    */
   protected final void drawDialog(Graphics g) {
      int lineY = this.dialogTop;
      FontHelper.setFont("diaFont");
      g.setColor(64);
      g.fillRect(0, lineY - 2, bufferWidth - 1, this.dialogHeight + 5);
      g.setColor(16776960);
      int arrowX;
      int arrowY;
      // Three stacked bars of widths 1, 3 and 5 form a triangle pointing up at the top edge while
      // text lies above the scroll position.
      if (this.scrollOffset > 0) {
         arrowX = bufferWidth - 5;
         arrowY = lineY + 1;
         g.fillRect(arrowX, arrowY, 1, 2);
         g.fillRect(arrowX - 1, arrowY + 2, 3, 2);
         g.fillRect(arrowX - 2, arrowY + 4, 5, 2);
      }

      // The mirrored triangle at the bottom edge shows while more text lies below.
      if (this.scrollOffset < this.maxScroll) {
         arrowX = bufferWidth - 5;
         arrowY = lineY + this.dialogHeight - 3;
         g.fillRect(arrowX, arrowY, 1, 2);
         g.fillRect(arrowX - 1, arrowY - 2, 3, 2);
         g.fillRect(arrowX - 2, arrowY - 4, 5, 2);
      }

      g.setColor(12632256);
      g.drawRect(0, lineY - 3, bufferWidth - 1, this.dialogHeight + 5);
      int top = lineY;
      int bottom = lineY + this.dialogHeight;

      for (int line = 0; line < this.lineCount; ++line) {
         // Only lines lying wholly between the dialog top and bottom after scrolling are drawn, so
         // partial lines never overlap the frame.
         if (lineY - this.scrollOffset >= top && lineY - this.scrollOffset + FontHelper.getHeight() <= bottom) {
            if (this.centered) {
               textRenderer.drawText(
                  g,
                  this.dialogText.substring(
                     this.lineStarts[line], this.lineStarts[line + 1])
                     .trim(),
                  centerX - 6,
                  lineY - this.scrollOffset,
                  Graphics.TOP | Graphics.HCENTER);
            } else {
               textRenderer.drawText(
                  g,
                  this.dialogText.substring(
                     this.lineStarts[line], this.lineStarts[line + 1])
                     .trim(),
                  6,
                  lineY - this.scrollOffset,
                  Graphics.TOP | Graphics.LEFT);
            }
         }

         lineY += FontHelper.getHeight();
      }
   }

   /**
    * Called by loadStore with slot 0 and a stream over the stored record.
    */
   protected abstract void deserializeState(int slot, DataInputStream in) throws IOException;

   /**
    * The returned bytes become the whole of the stored record.
    */
   protected abstract byte[] serializeState(int slot) throws IOException;

   protected abstract void resetState();

   /**
    * Resets state first so a missing record or a failed read leaves defaults in place. The stage
    * value marks how far it got: it picks whether the store still needs closing and is shown in
    * any error message. Returns the record count, or -1 once any storage error has happened.
    */
   protected final int loadStore(int slot, boolean force) {
      this.resetState();
      int stage = 0;
      int error = 0;
      int records = 0;

      try {
         this.recordStore = RecordStore.openRecordStore(
            this.recordName + 0, true);
         stage = 1;
         records = this.recordStore.getNumRecords();
         if (records != 0) {
            stage = 2;
            this.recordData = this.recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordData);
            DataInputStream in = new DataInputStream(bytes);
            // Stage 6 marks the subclass read; an IOException here is reported as error 3 at stage
            // 6.
            stage = 6;
            this.deserializeState(0, in);
            in.close();
            bytes.close();
         } else {
            this.resetState();
         }

         stage = 5;
         this.recordStore.closeRecordStore();
      } catch (IOException e) {
         error = 3;
      } catch (RecordStoreFullException e) {
         error = 2;
      } catch (RecordStoreException e) {
         error = 1;
      } finally {
         // Stage 0 means the open failed and 5 means it already closed, so only the stages in
         // between close it here.
         if (stage != 0 && stage != 5) {
            try {
               this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }

      }

      this.reportStorageError(error, stage);
      return this.storageFailed ? -1 : records;
   }

   /**
    * Codes 1 to 3 come from loadStore and 4 to 6 from saveStore. The message goes to a dialog with
    * only a Back label, so it waits for a key instead of timing out.
    */
   private void reportStorageError(int error, int stage) {
      if (error != 0) {
         this.storageFailed = true;
         String message = "Unknown persistent storage error";
         switch(error) {
         case 1:
            message = "Error accessing persistent storage on get.";
            break;
         case 2:
            message = "Persistent storage is full on get?";
            break;
         case 3:
            message = "Persistent storage I/O error on get.";
            break;
         case 4:
            message = "Error accessing persistent storage on put.";
            break;
         case 5:
            message = "Persistent storage is full on put.";
            break;
         case 6:
            message = "Persistent storage I/O error on put.";
         }

         this.showDialog(
            "Error",
            message + " Error: " + stage + '.',
            true,
            null,
            "Back",
            0);
      }

   }

   /**
    * Serializes before opening the store, then writes the bytes with addRecord while the store is
    * empty and overwrites record 1 otherwise.
    */
   protected final void saveStore(int slot) {
      int stage = 0;
      int error = 0;

      try {
         stage = 6;
         byte[] data = this.serializeState(0);
         // Reset to 0 so that a failed open is not followed by a close in the finally block.
         stage = 0;
         this.recordStore = RecordStore.openRecordStore(
            this.recordName + 0, true);
         stage = 1;
         if (this.recordStore.getNumRecords() == 0) {
            stage = 3;
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            stage = 4;
            this.recordStore.setRecord(1, data, 0, data.length);
         }

         stage = 5;
         this.recordStore.closeRecordStore();
      } catch (IOException e) {
         error = 6;
      } catch (RecordStoreFullException e) {
         error = 5;
      } catch (RecordStoreException e) {
         error = 4;
      } finally {
         // 6 here means the store was not opened yet
         if (stage != 0 && stage != 5 && stage != 6) {
            try {
               this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }

      }

      this.reportStorageError(error, stage);
   }

   /**
    * Clearing the flag first keeps a notify from an earlier frame from ending this frame's wait
    * early. After the repaint wait of up to 1000 ms, the rest of frameDelay is spent waiting on
    * pauseLock: a frame begun 30 ms ago waits 70 ms, one already past 100 ms only sleeps 10 ms.
    * Passing 0 always takes the short sleep.
    */
   protected final void syncFrame( long currentMills ) {
      repaintFlag[0] = false;
      Display d = Display.getDisplay(midlet);
      d.callSerially(midlet);
      repaint();
      waitFor(repaintLock, repaintFlag, 1000L);
      if (currentMills == 0L) {
         waitFor(pauseLock, null, -1L);
      } else {
         waitFor(
            pauseLock,
            null,
            (int) ( this.frameDelay - ( System.currentTimeMillis() - currentMills ) ) );
      }

   }

   /**
    * Setting the flag under the lock lets a waiter that has not yet reached wait see it and skip
    * waiting.
    */
   public static void notifyWaiter(Object lock, boolean[] flag) {
      synchronized( lock ) {
         if( flag != null ) {
            flag[0] = true;
         }

         lock.notifyAll();
      }

   }

   /**
    * A timeout of zero or less never blocks on the lock and only sleeps 10 ms. A timeout of
    * Integer.MAX_VALUE waits until notified.
    */
   public static void waitFor( Object lock, boolean[] flag, long timeout ) {
      if( timeout <= 0L ) {
         try {
            Thread.sleep( 10L );
         } catch ( InterruptedException e ) {
         }
      } else {
         try {
            synchronized( lock ) {
               // A flag already set means the notify came first, so waiting is skipped.
               if( flag == null || !flag[0] ) {
                  if( timeout == Integer.MAX_VALUE ) {
                     lock.wait();
                  } else {
                     lock.wait( timeout );
                  }
               }
               // Taking the flag clears it, so each notify ends one wait and the next wait blocks.
               if( flag != null ) {
                  flag[0] = false;
               }
            }
         } catch ( InterruptedException e ) {
         }
      }

   }

   public static void collectGarbageIf(boolean condition) {
      if (condition) {
         System.gc();
      }

   }

   /**
    * Decodes the first length bytes of data as an image.
    */
   private static Image createImageFromBytes(byte[] data, int offset, int length) {
      return Image.createImage(data, 0, length);
   }

   public static Image loadImage(String path) throws IOException {
      return Image.createImage(path);
   }

   /**
    * Finds the PLTE and IEND chunks of a PNG held in memory, optionally overwrites chosen palette
    * entries and rewrites the chunk CRC, then decodes the bytes up to the end of IEND.
    */
   public static Image loadPngPalette(
      String name, int id, byte[] png, byte[] palette) {
      int paletteLength = 0;
      int pos = 8;
      int paletteStart = -1;

      int end;
      int chunkLength;
      // walk the PNG chunks until IEND, remembering where the PLTE data starts
      while(true) {
         // Only the low two bytes of each four-byte chunk length are read; pos then points at the
         // chunk type.
         pos += 2;
         chunkLength = (png[pos++] & 255) << 8;
         chunkLength += png[pos++] & 255;
         if (png[pos] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
            paletteLength = chunkLength;
            paletteStart = pos + 4;
         } else if (png[pos] == 73 && png[pos + 1] == 69 && png[pos + 2] == 78 && png[pos + 3] == 68) {
            end = pos + chunkLength + 8;
            break;
         }

         // Skips the type, data and CRC of the chunk: 4 + length + 4 bytes.
         pos += chunkLength + 8;
      }

      if (paletteStart < 0) {
         System.out.println("ci: no palette");
         return createImageFromBytes(png, 0, end);
      } else if (palette == null) {
         return createImageFromBytes(png, 0, end);
      } else {
         // each patch entry is a palette index followed by its three colour bytes
         for(pos = 0; pos < palette.length; ) {
            // Entry index 2 writes its colour at paletteStart + 6.
            int target = paletteStart + (palette[pos++] & 255) * 3;
            png[target++] = palette[pos++];
            png[target++] = palette[pos++];
            png[target] = palette[pos++];
         }

         if (crcTable == null) {
            crcTable = new int[256];

            // Builds the CRC-32 table that PNG chunk checksums use.
            for(int entry = 0; entry < 256; ++entry) {
               int value = entry;

               for(int bit = 0; bit < 8; ++bit) {
                  if ((value & 1) != 0) {
                     value = value >>> 1 ^ -306674912;
                  } else {
                     value >>>= 1;
                  }
               }

               crcTable[entry] = value;
            }
         }

         // recompute the PLTE chunk CRC over its type and data
         paletteLength += 4;
         paletteStart -= 4;
         int crc = -1;

         for(int count = 0; count < paletteLength; ++paletteStart) {
            crc = crcTable[(crc ^ png[paletteStart]) & 255] ^ crc >>> 8;
            ++count;
         }

         // After the loop paletteStart points at the chunk's CRC field, which is written
         // big-endian.
         int checksum = ~crc;
         png[paletteStart++] = (byte)(checksum >> 24);
         png[paletteStart++] = (byte)(checksum >>> 16);
         png[paletteStart++] = (byte)(checksum >>> 8);
         png[paletteStart] = (byte)checksum;
         return createImageFromBytes(png, 0, end);
      }
   }

   /**
    * Hands out the shared bundle stream for the next entry without reading it, so the caller must
    * consume exactly that entry's bytes before the next call. Returns null when no bundle is open.
    */
   public static DataInputStream nextResourceStream(String name) {
      try {
         if (resourceData == null) {
            return null;
         } else if (resourceIndex >= resourceCount) {
            throw new IOException();
         } else {
            ++resourceIndex;
            return resourceData;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads the next bundle entry into a new array of its recorded size and advances to the
    * following entry.
    */
   public static byte[] readNextChunk(String name, byte[] buffer, int size) {
      try {
         if (resourceData == null) {
            return null;
         } else {
            if (resourceIndex >= resourceCount) {
               throw new IOException();
            } else {
               byte[] data = new byte[resourceSizes[resourceIndex]];
               resourceData.readFully(
                  data,
                  0,
                  data.length < resourceSizes[resourceIndex]
                     ? data.length
                     : resourceSizes[resourceIndex]);
               ++resourceIndex;
               return data;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Safe to call with nothing open; both the stream and its name are cleared.
    */
   public static void closeResourceStream() {
      try {
         if (resourceData != null) {
            resourceData.close();
         }

         resourceData = null;
         resourceName = null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Bundle layout read here: a short count, then a UTF name and short size per entry, with entry
    * data following in the same order. Any bundle already open is closed first.
    */
   public static String[] openResourceIndex(String path) {
      try {
         closeResourceStream();
         resourceInput = midlet.getClass().getResourceAsStream(path);
         if (resourceInput == null) {
            throw new IOException();
         } else {
            resourceData = new DataInputStream(resourceInput);
            resourceIndex = 0;
            resourceCount = resourceData.readShort();
            resourceNames = new String[resourceCount];
            resourceSizes = new int[resourceCount];

            for(int index = 0; index < resourceCount; ++index) {
               resourceNames[index] = resourceData.readUTF();
               resourceSizes[index] = resourceData.readShort();
            }

            resourceName = path;
            return resourceNames;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads the resource one byte at a time until end of stream; initialSize only presizes the
    * output buffer.
    */
   public static byte[] readResourceBytes(String path, int initialSize) throws IOException {
      try {
         InputStream in = path.getClass().getResourceAsStream(path);
         if (in == null) {
            throw new IOException();
         } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(initialSize);

            int read;
            do {
               read = in.read();
               if (read != -1) {
                  bytes.write(read);
               }
            } while(read != -1);
            in.close();

            return bytes.toByteArray();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * frameLayout holds the order (0 for row-major, else column-major), the frame count, the
    * columns and the rows of a grid of equal cells.
    */
   public static void drawSpriteFrame(
      Graphics g,
      Image image,
      int x,
      int y,
      int layer,
      int frame,
      int flags,
      int[] frameLayout) {
      int index = frame;
      // Negative frames count back from the end: with 8 frames, frame 10 gives 2 and frame -3
      // gives 8 - 3 = 5.
      if (frame < 0) {
         index = -frame;
      }

      if (index >= frameLayout[1]) {
         index %= frameLayout[1];
      }

      if (frame < 0) {
         index = frameLayout[1] - index;
      }

      // A 64 by 32 image with 4 columns and 2 rows has 16 by 16 cells; row-major index 5 is column
      // 1, row 1, read from (16, 16).
      int cellWidth = image.getWidth() / frameLayout[2];
      int cellHeight = image.getHeight() / frameLayout[3];
      int column;
      int row;
      if (frameLayout[0] == 0) {
         column = index % frameLayout[2];
         row = index / frameLayout[2];
      } else {
         column = index / frameLayout[3];
         row = index % frameLayout[3];
      }

      g.drawRegion(
         image,
         column * cellWidth,
         row * cellHeight,
         cellWidth,
         cellHeight,
         0,
         x,
         y,
         Graphics.TOP | Graphics.LEFT);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked, so the exception is thrown as it is; callers write throw
      // sneakyThrow(...) so the compiler sees their method end there.
      throw (T) thrown;
   }
}
