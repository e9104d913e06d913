package com.dorladex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other branches of log-in and verification, by what the portal answers. */
public class RepliesTest {

    @Test
    public void aShortPasswordIsRefusedBeforeSendingAndAWrongOneAfter() throws Exception {
        try (Phone phone = new Phone()) {
            phone.ready(7);
            phone.type("usernameField", "player");
            phone.press("DOWN", () -> (Integer) phone.get("focusIndex") == 1);
            phone.type("passwordField", "secre");
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 4);
            assertEquals(2, phone.get("loginError"));
            phone.press("SELECT", () -> (Integer) phone.get("loginStep") == 0);
            assertEquals("", phone.text("passwordField"));
            assertTrue(phone.requests.isEmpty());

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
}
