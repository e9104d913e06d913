package com.dorladex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each through the MIDlet running in MicroEmulator against the portal stand-in. */
public class JobsTest {

    @Test
    public void startShowsSplashAndLoadingBarThenLoginInTheMeasuredScreenClass() throws Exception {
        try (Phone phone = new Phone()) {
            // The first wait sees the loading screen, and the second needs loadProgress at 100;
            // the default device description then gives screen class 1 at width 176.
            assertTrue(Phone.await(() -> phone.active() == 2, 10000));
            assertTrue(Phone.await(() -> phone.active() == 2 && (Integer) phone.get("loadProgress") == 100, 15000));
            phone.ready(7);
            assertEquals(1, phone.get("screenSizeClass"));
            assertEquals(176, phone.get("viewWidth"));
        }
    }

    @Test
    public void startTakesTheScreenClassOfTheJadSize() throws Exception {
        // Each row is a JAD width and height and the screen class it must yield; viewHeight must
        // equal the JAD height.
        int[][] sizes = { { 128, 160, 0 }, { 240, 320, 2 } };
        for (int[] size : sizes) {
            try (Phone phone = new Phone("--propertiesjad", Phone.jad(size[0] + "", size[1] + ""))) {
                phone.ready(7);
                assertEquals(size[2], phone.get("screenSizeClass"));
                assertEquals(size[1], phone.get("viewHeight"));
            }
        }
    }

    @Test
    public void logInRefusesAShortNameThenReportsAnUnknownUserThenLoadsTheCards() throws Exception {
        try (Phone phone = new Phone()) {
            phone.ready(7);
            phone.type("usernameField", "playe");
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 4);
            assertEquals(1, phone.get("loginError"));
            Thread.sleep(500);
            assertTrue(phone.requests.isEmpty());
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 0);

            phone.type("usernameField", "guests");
            phone.press("DOWN", () -> (Integer) phone.get("focusIndex") == 1);
            phone.type("passwordField", "secret");
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 4);
            assertEquals(3, phone.get("loginError"));
            assertTrue(phone.received("com=mobilelogin&UserName=guests&Password=secret"));
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 0);

            phone.logIn("player", "secret");
            assertEquals(5, phone.get("cardCount"));
        }
    }

    @Test
    public void theNameOfTheLastLogInIsOfferedAtTheNextStart() throws Exception {
        // With --rms file the record store lives in files under this directory, so removing it
        // first makes the second phone see only what the first one stored.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        try (Phone phone = new Phone("--rms", "file")) {
            phone.logIn("player", "secret");
        }
        try (Phone phone = new Phone("--rms", "file")) {
            phone.ready(7);
            assertEquals("player", phone.text("usernameField"));
        }
    }

    @Test
    public void helpOpensFromTheLoginScreenAndTheMainMenuAndBackClosesIt() throws Exception {
        try (Phone phone = new Phone()) {
            phone.ready(7);
            phone.press("SOFT2", () -> phone.active() == 1);
            // Newlines are replaced because the dialog text is wrapped, which could split the
            // phrase.
            assertTrue(((String) phone.get("dialogText")).replace('\n', ' ').contains("Verify Card"));
            phone.press("SOFT1", () -> phone.active() == 7);

            phone.logIn("player", "secret");
            phone.press("DOWN", () -> (Integer) phone.get("menuSelected") == 4);
            phone.press("DOWN", () -> (Integer) phone.get("menuSelected") == 5);
            phone.press("SELECT", () -> phone.active() == 1);
            assertTrue(((String) phone.get("dialogText")).replace('\n', ' ').contains("View Cards"));
            phone.press("SOFT1", () -> phone.active() == 3);
        }
    }

    @Test
    public void menusMoveWithUpAndDownAndTheCardMenuGoesBackWithTheLeftSoftKey() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            phone.press("DOWN", () -> (Integer) phone.get("menuSelected") == 4);
            phone.press("UP", () -> (Integer) phone.get("menuSelected") == 3);
            phone.press("DOWN", () -> (Integer) phone.get("menuSelected") == 4);
            phone.press("SELECT", () -> "View Cards".equals(((String[]) phone.get("menuItems"))[0]));
            phone.ready(3);
            phone.press("SOFT1", () -> "Main".equals(((String[]) phone.get("menuItems"))[0]));
        }
    }

    @Test
    public void viewCardsListsTitlesByTypeThenCopiesThenPictureAndDetails() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            // a phone with memory for one downloaded card: each download takes the same cache slot
            Field slots = phone.canvas().getClass().getDeclaredField("cacheSize");
            slots.setAccessible(true);
            slots.setInt(phone.canvas(), 1);
            phone.cardList(3); // All
            // five cards, of which two copies of one title
            assertEquals(4, phone.get("filteredCount"));
            assertArrayEquals(new int[] { 0, 1, 2, 3 }, Arrays.copyOf((int[]) phone.get("filteredCards"), 4));
            phone.press("SOFT1", () -> phone.active() == 3);

            phone.cardList(6); // Battlegear, which the user has none of
            assertEquals(0, phone.get("filteredCount"));
            phone.press("SOFT1", () -> phone.active() == 3);

            phone.cardList(4); // Creature
            assertEquals(2, phone.get("filteredCount"));
            phone.copies(1); // Stone Warden
            assertEquals(2, phone.get("filteredCount"));
            phone.press("SELECT", () -> phone.active() == 10);
            // Opening a copy fetches it from the portal; the shown entry must be the chosen title,
            // with its picture in the slot named by its index.
            assertTrue(phone.received("com=MobileGetVersion&Version=2101&"));
            Object card = ((Object[]) phone.get("cards"))[(Integer) phone.get("imageOnDisplay")];
            assertEquals("Stone Warden", Phone.get(card, "title"));
            assertTrue(((Object[]) phone.get("cardImages"))[(Integer) Phone.get(card, "index")] != null);
            // SOFT2 toggles between screens 10 and 12; SOFT1 then leads back through the copies to
            // the card menu.
            phone.press("SOFT2", () -> phone.active() == 12);
            phone.press("SOFT2", () -> phone.active() == 10);

            phone.press("SOFT1", () -> phone.active() == 15);
            phone.press("SOFT1", () -> phone.active() == 3);
            phone.cardList(4);
            phone.copies(0); // Ash Runner
            phone.press("SELECT", () -> phone.active() == 10);
            card = ((Object[]) phone.get("cards"))[(Integer) phone.get("imageOnDisplay")];
            assertEquals("Ash Runner", Phone.get(card, "title"));
            assertNull(Phone.get(card, "flavor2")); // not Stone Warden's, whose slot it took
        }
    }

    @Test
    public void verifyRefusesShortAndUnknownCodesAndUploadsAFreeOne() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            phone.press("SELECT", () -> phone.active() == 8);
            phone.ready(8);
            phone.type("codeField", "48291");
            // A five-digit code ends in the error step with code 1, while an unknown seven-digit
            // one comes back as the Verify Failed dialog.
            phone.press("SELECT", () -> (Integer) phone.get("verifyStep") == 4);
            assertEquals(1, phone.get("verifyError"));
            phone.press("SELECT", () -> (Integer) phone.get("verifyStep") == 0);
            phone.type("codeField", "0000000");
            phone.press("SELECT", () -> phone.active() == 1);
            assertEquals("Verify Failed\nInvalid Code", phone.get("dialogText"));
            phone.press("SOFT1", () -> phone.active() == 3);

            phone.ready(3);
            phone.verify("482915736014");
            assertTrue(((String) phone.get("dialogText")).startsWith("Code Verified, do you"));
            phone.press("SOFT1", () -> phone.active() == 10);
            assertTrue(phone.received("com=MobileUpload&CardCode=482915736014&"));
            assertTrue(portal("AuthTerminal.aspx?com=mobilelogin&UserName=player&Password=secret")
                    .contains("^2301^Sunken Vault^Location^482915736014^"));

            phone.press("SOFT1", () -> phone.active() == 8);
            phone.ready(8);
            phone.press("SOFT2", () -> phone.active() == 3);
            phone.cardList(7); // Location
            assertEquals(1, phone.get("filteredCount"));
        }
    }

    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            Object canvas = phone.canvas();
            // Three downs move the selection from 3 to 6, whose SELECT leads to screen 1.
            for (int item = 4; item <= 6; item++) {
                int selected = item;
                phone.press("DOWN", () -> (Integer) phone.get("menuSelected") == selected);
            }
            phone.press("SELECT", () -> phone.active() == 1);
            // The canvas is taken before the exit because canvas() returns null once it no longer
            // shows; the test passes when its stopped flag is set and the current MIDlet is no
            // longer this Midlet.
            assertTrue(Phone.await(() -> (Boolean) Phone.get(canvas, "stopped")
                    && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.dorladex.util.Midlet"), 10000));
        }
    }

    @Test
    public void whilePausedTheLoadingWaitsAndGoesOnAfterStartApp() throws Exception {
        try (Phone phone = new Phone()) {
            assertTrue(Phone.await(() -> phone.active() == 2, 10000));
            // Pausing during loading must leave splashState at 2 with the loading thread blocked
            // in setProgress; 2.5 seconds on nothing has moved, and startApp lets loading reach
            // the login screen.
            MIDletBridge.getMIDletAccess().pauseApp();
            assertTrue(Phone.await(() -> (Integer) phone.get("splashState") == 2 && loadingThreadWaits(), 10000));
            Thread.sleep(2500);
            assertEquals(2, phone.active());
            assertEquals(0, phone.get("loadProgress"));
            assertTrue(loadingThreadWaits());
            MIDletBridge.getMIDletAccess().startApp();
            phone.ready(7);
        }
    }

    /**
     * Checks every live thread's stack for a setProgress frame and answers whether the first
     * thread found with one is WAITING; if no thread has such a frame, the answer is false.
     */
    private static boolean loadingThreadWaits() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getMethodName().equals("setProgress")) {
                    return t.getKey().getState() == Thread.State.WAITING;
                }
            }
        }
        return false;
    }

    private static String portal(String request) throws Exception {
        try (InputStream in = new URL("http://www.cardportal.example/" + request).openStream()) {
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; the
        // assertion fails only when a file exists and cannot be deleted.
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        assertFalse(file.exists() && !file.delete());
    }
}
