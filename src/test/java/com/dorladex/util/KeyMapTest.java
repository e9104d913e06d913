/*
 * Tests KeyMap and KeyState, which turn key events, each a key code with a game action, into
 * per-key press counts and held states. setKey records an event, poll freezes the presses since
 * the previous poll as the frame's count, and takePresses reads that count, giving the same value
 * again on a second call.
 */
package com.dorladex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyMapTest {

    @Test
    public void pressesCountPerFrameAndPollFreezesThem() {
        KeyMap keys = new KeyMap();
        keys.setKey(50, 0, true);
        keys.setKey(50, 0, false);
        keys.setKey(50, 0, true);
        // Before the first poll the frame's count is still 0; poll freezes the two presses, and
        // the key ends held because the last event was a press.
        assertEquals(0, keys.digits[2].takePresses());
        keys.poll();
        assertEquals(2, keys.digits[2].takePresses());
        assertTrue(keys.digits[2].isHeld());
        // a press after the frame was frozen counts toward the next one
        keys.setKey(50, 0, false);
        keys.setKey(50, 0, true);
        assertEquals(2, keys.digits[2].takePresses());
        keys.poll();
        // Only the press after the freeze counts in the next frame; a frame with no new events
        // counts 0 while the key stays held.
        assertEquals(1, keys.digits[2].takePresses());
        keys.poll();
        assertEquals(0, keys.digits[2].takePresses());
        assertTrue(keys.digits[2].isHeld());
    }

    @Test
    public void resetFlagsClearHeldStateAndCountsApartAndClearEndsBoth() {
        KeyState key = new KeyState();
        key.setHeld(true);
        key.update();
        // Flag 1 clears the held state but keeps the press that update counted; flag 2 then clears
        // the count.
        key.reset(1);
        assertFalse(key.isHeld());
        assertEquals(1, key.takePresses());
        key.reset(2);
        assertEquals(0, key.takePresses());

        KeyMap keys = new KeyMap();
        keys.setKey(1001, 1001, true);
        keys.poll();
        keys.clear(0);
        assertFalse(keys.softLeft.isHeld());
        assertEquals(0, keys.softLeft.takePresses());
    }

    @Test
    public void rawCodesWinAndOtherCodesFallBackToTheirGameAction() {
        // Key codes here are character codes ('2' 50, '5' 53, '#' 35, '*' 42), and game actions
        // are the Canvas constants (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE).
        KeyMap keys = new KeyMap();
        keys.setKey(53, 0, true);         // 5 is a digit and fire
        keys.setKey(50, 1, true);         // 2 stays a digit whatever its game action
        keys.setKey(-1, 1, true);         // up by its game action
        keys.setKey(-2, 6, true);
        keys.setKey(1001, 1001, true);    // the soft keys of the device description
        keys.setKey(1002, 1002, true);
        keys.setKey(-8, 0, true);         // clear
        keys.setKey(35, 0, true);
        keys.setKey(42, 0, true);
        keys.poll();
        assertEquals(1, keys.digits[5].takePresses());
        assertEquals(1, keys.selectKey.takePresses());
        assertEquals(1, keys.digits[2].takePresses());
        // upKey at 1 shows that code 50 with action UP counted only as digit 2.
        assertEquals(1, keys.upKey.takePresses());
        assertEquals(1, keys.downKey.takePresses());
        assertEquals(1, keys.softLeft.takePresses());
        assertEquals(1, keys.softRight.takePresses());
        assertEquals(1, keys.clearKey.takePresses());
        assertEquals(1, keys.pound.takePresses());
        assertEquals(1, keys.star.takePresses());

        keys.setKey(-10, 8, true);        // swallowed before the fallback
        keys.setKey(-5, 8, true);         // select by its game action
        keys.setKey(-3, 2, true);
        keys.setKey(-4, 5, true);
        keys.poll();
        assertEquals(1, keys.selectKey.takePresses());
        assertEquals(1, keys.left.takePresses());
        assertEquals(1, keys.right.takePresses());
        // upKey at 0 in the second frame shows that a key still held from the first frame adds no
        // new press.
        assertEquals(0, keys.upKey.takePresses());
    }
}
