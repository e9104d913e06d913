/*
 * Double-buffers one key: setHeld writes the live state and counts presses, and update copies both
 * into a snapshot that isHeld and takePresses read.
 */
package com.dorladex.util;

public final class KeyState {

    private boolean held;
    private boolean pressed;
    private int pressCount;
    private int lastPressCount;

    public final void setHeld(boolean held) {

        this.held = held;

        if (held) {
            this.pressCount += 1;
        }
    }

    public final boolean isHeld() {

        return this.pressed;
    }

    /**
     * Reading does not consume the count: press, release, press before an update gives 2 here
     * until the next update.
     */
    public final int takePresses() {

        return this.lastPressCount;
    }

    public final void reset(int flags) {

        // bit 1: clear the held state
        if ((flags & 1) != 0) {
            this.pressed = false;
            this.held = false;
        }

        // bit 2: clear the press counts
        if ((flags & 2) != 0) {
            this.lastPressCount = 0;
            this.pressCount = 0;
        }
    }

    public final void update() {

        this.pressed = this.held;
        this.lastPressCount = this.pressCount;
        this.pressCount = 0;
    }
}
