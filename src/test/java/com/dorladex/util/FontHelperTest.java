/*
 * Tests the suite's bitmap font code against the Arial9o.multi resource: the header loaded into
 * Bootstrap.fontMetrics, the widths of strings and ranges, and drawing in each slot's colour. The
 * class setup starts a phone for MicroEmulator's device, gives GameScreen a Midlet, loads the
 * fonts and defines a white and a red slot, which the tests select with FontHelper.setFont.
 */
package com.dorladex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Bootstrap;
import unnamed.FontHelper;
import unnamed.GameScreen;

/** The suite's font code on MicroEmulator's device, which the running MIDlet sets up. */
public class FontHelperTest {

    private static Phone phone;

    @BeforeClass
    public static void host() throws Exception {
        phone = new Phone();
        GameScreen.midlet = new Midlet();
        FontHelper.initialize(Bootstrap.fontMetrics, 16);
        assertTrue(GameScreen.textRenderer.defineFont("white", 0, 0xFFFFFF, 0));
        assertTrue(GameScreen.textRenderer.defineFont("red", 0, 0xFF0000, 0));
    }

    @AfterClass
    public static void end() throws Exception {
        phone.close();
    }

    @Test
    public void theMultiResourceGivesTheHeaderTheCharactersAndTheWidths() {
        // /art/Arial9o.multi: MONO cells 5 wide and 9 high, spacing 1, space 3, '!' to '~'
        assertEquals(10, Bootstrap.fontMetrics[0].length);
        FontHelper.setFont("white");
        assertEquals(9, FontHelper.getHeight());
        // Each glyph takes its 5-pixel cell plus 1 of spacing, so A and B count 6 each and the
        // space its own 3: 21 in all.
        assertEquals(6 + 6 + 3 + 6, FontHelper.getWidth("AB C"));
        // characters outside the font add nothing
        assertEquals(6, FontHelper.getWidth("a\u00e9\t"));
        // Offset 1 and length 2 skip the x and measure only AB: 6 + 6 = 12.
        assertEquals(12, FontHelper.measure("xAB C".toCharArray(), 1, 2));
    }

    @Test
    public void eachSlotDrawsInItsOwnColourOverWhatIsBehind() {
        Image image = Image.createImage(20, 12);
        Graphics g = image.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 20, 12);
        FontHelper.setFont("white");
        GameScreen.textRenderer.drawText(g, "A", 0, 0, Graphics.TOP | Graphics.LEFT);
        FontHelper.setFont("red");
        GameScreen.textRenderer.drawText(g, "A", 10, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[20];
        // Row 4 crosses both glyphs, and the mask drops the alpha byte; pixel 16 lies past the red
        // glyph's cell and spacing, 10 to 15, so it keeps the blue.
        image.getRGB(row, 0, 20, 0, 4, 20, 1);
        assertEquals(0xFFFFFF, row[1] & 0xFFFFFF);
        assertEquals(0x0000FF, row[4] & 0xFFFFFF); // the gap of the cell stays transparent
        assertEquals(0xFF0000, row[11] & 0xFFFFFF);
        assertEquals(0x0000FF, row[16] & 0xFFFFFF);
    }
}
