/*
 * Drives the MIDlet lifecycle. The first startApp runs Bootstrap, builds the ChaoticCanvas, shows
 * a placeholder form and starts the canvas on its own thread. Later startApp calls clear
 * ChaoticCanvas.busy, which pauseApp sets, and notify the pause waiter.
 */
package com.dorladex.util;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.ChaoticCanvas;
import unnamed.GameScreen;

public class Midlet extends MIDlet implements Runnable {

    private ChaoticCanvas canvas;

    public void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.shutdown();
            this.canvas = null;
        }
        Display.getDisplay(this).setCurrent(null);
    }

    protected void pauseApp() {
        ChaoticCanvas.busy = true;
    }

    protected void startApp() {
        if (this.canvas == null) {
            try {
                new Bootstrap().configure(this);
                this.canvas = new ChaoticCanvas(this);
                GameScreen.form = new Form(" ");
                GameScreen.form.append(new StringItem(null, " "));
                Display.getDisplay(this).setCurrent(GameScreen.form);
                new Thread(this.canvas).start();
            } catch (Error e) {
                this.destroyApp(false);
                this.notifyDestroyed();
            }
        } else {
            ChaoticCanvas.busy = false;
            GameScreen.notifyWaiter(GameScreen.pauseLock, GameScreen.pauseFlag);
        }
    }

    /**
     * Does nothing until startApp has built the canvas.
     */
    public void run() {
        if (this.canvas != null) {
            GameScreen.notifyWaiter(GameScreen.repaintLock, GameScreen.repaintFlag);
        }
    }
}
