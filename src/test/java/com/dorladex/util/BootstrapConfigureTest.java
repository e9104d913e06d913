/*
 * Checks how Bootstrap.configure turns a JAD's Screen-Width and Screen-Height into the screen
 * size, the scale and the canvas's viewHeight. Each case starts a fresh emulated phone with a
 * generated JAD, waits for the canvas and reads the results back by reflection.
 */
package com.dorladex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The size rules of Bootstrap.configure, from the JAD attributes the emulator hands the MIDlet. */
public class BootstrapConfigureTest {

    /** screenWidth, screenHeight and scale as configure leaves them at the MIDlet's start. */
    private static int[] configured(String width, String height) throws Exception {
        try (Phone phone = new Phone("--propertiesjad", Phone.jad(width, height))) {
            assertTrue(Phone.await(() -> phone.canvas() != null, 10000));
            // Bootstrap is loaded through the canvas's class loader because the MIDlet's classes
            // come from the emulator's loader, and the class this test could import would hold its
            // own, unset statics.
            Class<?> bootstrap = phone.canvas().getClass().getClassLoader().loadClass("unnamed.Bootstrap");
            return new int[] { bootstrap.getField("screenWidth").getInt(null),
                    bootstrap.getField("screenHeight").getInt(null), bootstrap.getField("scale").getInt(null),
                    (Integer) phone.get("viewHeight") };
        }
    }

    @Test
    public void mediumWidthsWithShortScreensGetTheirHeightRaised() throws Exception {
        assertArrayEquals(new int[] { 176, 214, 11, 214 }, configured("176", "180"));
        assertArrayEquals(new int[] { 176, 208, 0, 208 }, configured("176", "160"));
    }

    @Test
    public void width240WithAShortScreenGetsHeight320() throws Exception {
        assertArrayEquals(new int[] { 240, 320, 11, 320 }, configured("240", "240"));
    }

    @Test
    public void aSizeThatIsNoNumberLeavesTheCanvasToBeMeasured() throws Exception {
        // A width that is no number gives the measured 176 by 220 with scale 0, whatever height
        // the JAD gives.
        assertArrayEquals(new int[] { 176, 220, 0, 220 }, configured("wide", "180"));
    }
}
