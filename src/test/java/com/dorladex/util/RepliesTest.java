/*
 * Drives the app through a Phone helper against the portal's replies. Each test logs in or types a
 * password, presses keys and waits on the app's fields. It then asserts on error codes, dialog
 * text, the card on display and the requests the portal received. Each Phone is opened in
 * try-with-resources, so it is closed even when an assertion fails. relay sets a function that
 * each reply is passed through.
 */
package com.dorladex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

/** The other branches of log-in and verification, by what the portal answers. */
public class RepliesTest {

    @Test
    public void aShortPasswordIsRefusedBeforeSendingAndAWrongOneAfter() throws Exception {
        try (Phone phone = new Phone()) {
            phone.ready(7);
            phone.type("usernameField", "player");
            phone.press("DOWN", () -> (Integer) phone.get("focusIndex") == 1);
            // Five characters: the test expects loginError 2, and the empty requests list checked
            // below shows that nothing reached the portal.
            phone.type("passwordField", "secre");
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 4);
            assertEquals(2, phone.get("loginError"));
            // A second SELECT goes back to step 0 and is expected to leave the password field
            // empty.
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 0);
            assertEquals("", phone.text("passwordField"));
            assertTrue(phone.requests.isEmpty());

            // Seven characters get past the length check, so the request is sent; the portal does
            // not accept this password, and the app reports loginError 4.
            phone.type("passwordField", "secrets");
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 4);
            assertEquals(4, phone.get("loginError"));
            assertTrue(phone.received("UserName=player&Password=secrets"));
        }
    }

    @Test
    public void aCodeOfAnotherUserShowsTheCardWithoutUploadAndABarredUserIsRefused() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            // The expected dialog names another user, the portal's 51^ case. SOFT1 then shows the
            // card, but no MobileUpload request may follow.
            phone.verify("730194625831");
            assertEquals("Code Verified\nUploaded Other User", phone.get("dialogText"));
            phone.press("SOFT1", () -> phone.active() == 10);
            assertEquals("Sunken Vault", Phone.get(((Object[]) phone.get("cards"))[(Integer) phone.get("imageOnDisplay")], "title"));
            assertFalse(phone.received("MobileUpload"));
        }
        try (Phone phone = new Phone()) {
            phone.logIn("rogues", "sneaky");
            phone.verify("482915736014");
            assertEquals("Verify Failed\nBanned from Verification", phone.get("dialogText"));
        }
    }

    @Test
    public void aLostConnectionOrALogInAnswerOfAnotherStatusIsRefused() throws Exception {
        try (Phone phone = new Phone()) {
            // One answer turns every reply into null. The other replaces it with 31^, a status the
            // portal's login never sends. Both must end at step 4 with loginError 4.
            List<UnaryOperator<byte[]>> answers = Arrays.asList(reply -> null, reply -> "31^".getBytes());
            for (UnaryOperator<byte[]> answer : answers) {
                phone.relay(answer);
                phone.enter("player", "secret");
                assertTrue(Phone.await(() -> (Integer) phone.get("loginStep") == 4, 5000));
                assertEquals(4, phone.get("loginError"));
                // SELECT returns to step 0, so the next answer starts from the log-in form again.
                phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 0);
            }
        }
    }

    @Test
    public void answersWithoutContentLengthServeLogInVerifyAndUploadAndLeaveRoomForLaterOnes() throws Exception {
        try (Phone phone = new Phone()) {
            phone.ready(7);
            // The identity function passes the portal's bytes through unchanged.
            phone.relay(reply -> reply);
            phone.logIn("dragon", "wizard");
            phone.verify("482915736014");
            assertTrue(((String) phone.get("dialogText")).startsWith("Code Verified, do you"));
            phone.press("SOFT1", () -> phone.active() == 10);
            assertTrue(phone.received("com=MobileUpload&CardCode=482915736014&"));

            phone.relay(null);
            phone.press("SOFT1", () -> phone.active() == 8);
            phone.ready(8);
            phone.press("SOFT2", () -> phone.active() == 3);
            phone.cardList(7); // Location
            // North Fork, North Fort, which differs in its last letter alone, and two Sunken Vaults
            assertEquals(3, phone.get("filteredCount"));
            // Picks entry 1 of the three; the title check below tells North Fort apart from North
            // Fork.
            phone.copies(1);
            phone.press("SELECT", () -> phone.active() == 10);
            assertEquals("North Fort", Phone.get(((Object[]) phone.get("cards"))[(Integer) phone.get("imageOnDisplay")], "title"));
        }
    }

    @Test
    public void aConnectionLostWhileVerifyingOrDownloadingACardGoesBackToTheMainMenu() throws Exception {
        try (Phone phone = new Phone()) {
            phone.logIn("player", "secret");
            phone.verify("730194625831");
            phone.press("SOFT1", () -> phone.active() == 10);
            phone.press("SOFT1", () -> phone.active() == 8);
            phone.ready(8);
            phone.relay(reply -> null);
            phone.type("codeField", "730194625831");
            // This waits only until screen 8 is left, because the outcome of the null reply comes
            // later. The next line allows up to 5000 ms for screen 3.
            phone.press("SELECT", () -> phone.active() != 8);
            assertTrue(Phone.await(() -> phone.active() == 3, 5000)); // not the last answer's dialog again

            phone.relay(null);
            phone.cardList(4); // Creature
            phone.copies(0); // Ash Runner
            phone.press("SELECT", () -> phone.active() == 10);
            phone.press("SOFT1", () -> phone.active() == 15);
            phone.press("SOFT1", () -> phone.active() == 3);
            // A null reply again, this time for a card download from the list.
            phone.relay(reply -> null);
            phone.cardList(4);
            phone.copies(1); // Stone Warden
            // Waits only until screen 15 is not showing; the check below then expects the main
            // menu.
            phone.press("SELECT", () -> phone.active() != 15);
            // not Ash Runner's details again under Stone Warden's name
            assertTrue(Phone.await(() -> "Main".equals(((String[]) phone.get("menuItems"))[0]), 5000));
        }
    }
}
