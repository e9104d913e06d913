/*
 * A GameCanvas that does not suppress key events, switches to full-screen mode and draws nothing
 * in paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class FullScreenCanvas extends GameCanvas {

    public FullScreenCanvas(Bootstrap bootstrap) {

        super(false);

        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
    }
}
