/*
 * Tracks the phone's keys for a game loop that polls them. setKey writes each raw key event into
 * one KeyState per logical key. poll then snapshots every KeyState together, so a frame reads one
 * consistent view. clear wipes them all. Readers see a key's events only after the next poll,
 * because KeyState answers from its snapshot rather than its live state.
 */
package com.dorladex.util;

import javax.microedition.lcdui.Canvas;

public final class KeyMap {

    public KeyState upKey = new KeyState();
    public KeyState downKey = new KeyState();
    public KeyState left = new KeyState();
    public KeyState right = new KeyState();
    public KeyState selectKey = new KeyState();
    public KeyState pound = new KeyState();
    public KeyState star = new KeyState();
    public KeyState softLeft = new KeyState();
    public KeyState softRight = new KeyState();
    public KeyState clearKey = new KeyState();
    /**
     * Indexed by digit, so digits[5] is the 5 key; the constructor fills it, since new
     * KeyState[10] starts with every entry null.
     */
    public KeyState[] digits = new KeyState[10];

    public KeyMap() {
        for (int i = 0; i < this.digits.length; i += 1) {
            this.digits[i] = new KeyState();
        }
    }

    /**
     * Copies each key's live state into its snapshot and starts a fresh press count, so all events
     * between two polls show up together after the second one.
     */
    public final void poll() {
        this.upKey.update();
        this.downKey.update();
        this.left.update();
        this.right.update();
        this.selectKey.update();
        this.pound.update();
        this.star.update();
        this.softLeft.update();
        this.softRight.update();
        this.clearKey.update();

        int i = 0;
        while (i < this.digits.length) {
            this.digits[i].update();
            i += 1;
        }
    }

    public final void clear(int flags) {

        // 3 clears both the held state and the press counts, whatever flags says
        this.upKey.reset(3);
        this.downKey.reset(3);
        this.left.reset(3);
        this.right.reset(3);
        this.selectKey.reset(3);
        this.pound.reset(3);
        this.star.reset(3);
        this.softLeft.reset(3);
        this.softRight.reset(3);
        this.clearKey.reset(3);

        int i = 0;
        while (i < this.digits.length) {
            this.digits[i].reset(3);
            i += 1;
        }
    }

    /**
     * Routes one key event to its KeyState; held is true on press and false on release. Fixed key
     * codes are matched first and win outright, so a digit key never also sets a direction, even
     * when the device gives it a game action.
     */
    public final void setKey(int keyCode, int gameCode, boolean held) {

        switch (keyCode) {
            // This code and 1000 below are matched only to be ignored, which keeps them from
            // reaching the game-action fallback.
            case -10:
                break;
            case -8:
                this.clearKey.setHeld(held);
                break;
            case Canvas.KEY_POUND:
                this.pound.setHeld(held);
                break;
            case Canvas.KEY_STAR:
                this.star.setHeld(held);
                break;
            case Canvas.KEY_NUM0:
                this.digits[0].setHeld(held);
                break;
            case Canvas.KEY_NUM1:
                this.digits[1].setHeld(held);
                break;
            case Canvas.KEY_NUM2:
                this.digits[2].setHeld(held);
                break;
            case Canvas.KEY_NUM3:
                this.digits[3].setHeld(held);
                break;
            case Canvas.KEY_NUM4:
                this.digits[4].setHeld(held);
                break;
            case Canvas.KEY_NUM5:
                this.digits[5].setHeld(held);
                // the 5 key also acts as fire
                this.selectKey.setHeld(held);
                break;
            case Canvas.KEY_NUM6:
                this.digits[6].setHeld(held);
                break;
            case Canvas.KEY_NUM7:
                this.digits[7].setHeld(held);
                break;
            case Canvas.KEY_NUM8:
                this.digits[8].setHeld(held);
                break;
            case Canvas.KEY_NUM9:
                this.digits[9].setHeld(held);
                break;
            case 1000:
                break;
            case 1001:
                this.softLeft.setHeld(held);
                break;
            case 1002:
                this.softRight.setHeld(held);
                break;
            default:
                // keys without a fixed code fall back to their game action
                switch (gameCode) {
                    case Canvas.UP:
                        this.upKey.setHeld(held);
                        break;
                    case Canvas.LEFT:
                        this.left.setHeld(held);
                        break;
                    case Canvas.RIGHT:
                        this.right.setHeld(held);
                        break;
                    case Canvas.DOWN:
                        this.downKey.setHeld(held);
                        break;
                    case Canvas.FIRE:
                        this.selectKey.setHeld(held);
                        break;
                }
                break;
        }
    }
}
