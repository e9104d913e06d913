/*
 * Tests InputField's multi-tap typing through addKey alone, on fields the helper below builds from
 * a maximum length and a list of key numbers.
 */
package com.dorladex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.InputField;

public class InputFieldTest {

    private static InputField field(int maxLength, int... keys) {
        InputField field = new InputField(null, "Code", maxLength, false);
        for (int key : keys) {
            field.addKey(key);
        }
        return field;
    }

    @Test
    public void theSameKeyWithinTheTimeStepsThroughItsLettersAndLaterStartsANewOne() throws Exception {
        InputField field = field(10, 2, 2, 2, 2, 2, 2, 2, 2, 3);
        assertEquals("ad", field.getText()); // a b c A B C 2, wrapping to a, then d
        // Waiting past the repeat time makes another 3 start a new character instead of cycling d
        // to e; key 11 then adds a space.
        Thread.sleep(1100);
        field.addKey(3);
        assertEquals("add", field.getText());
        field.addKey(11);
        assertEquals("add ", field.getText());
    }

    @Test
    public void starTwiceTypesDigitsWithoutCyclingAndOnceMoreGoesBackToLetters() {
        // The first and second 10 switch to digits, so the two 4s give 44 without cycling; the
        // third 10 goes back to letters, and the next 4 appends g.
        InputField field = field(10, 10, 4, 10, 4, 4, 10);
        assertEquals("g44", field.getText());
        field.addKey(4);
        assertEquals("g44g", field.getText());
    }

    @Test
    public void keysStopAtTheMaximumLength() {
        assertEquals("adg", field(3, 2, 3, 4, 5).getText());
    }

    @Test
    public void deleteRemovesTheCharacterBeforeTheCursorWhichMovesLeftAndRight() {
        // Traced: after adg, 13 moves the cursor left of g and 15 deletes d; 5 then inserts j
        // before g, and 14 moves right past g, so 6 appends m.
        InputField field = field(10, 2, 3, 4, 13, 15);
        assertEquals("ag", field.getText());
        field.addKey(5);
        assertEquals("ajg", field.getText());
        field.addKey(14);
        field.addKey(6);
        assertEquals("ajgm", field.getText());
        field.addKey(13);
        field.addKey(13);
        field.addKey(13);
        field.addKey(13);
        // Five lefts from position 4 stop at the start, where 15 has nothing before the cursor to
        // delete.
        field.addKey(13);
        field.addKey(15);
        assertEquals("ajgm", field.getText());
    }
}
