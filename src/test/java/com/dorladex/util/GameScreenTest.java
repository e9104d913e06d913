/*
 * Tests GameScreen's static helpers and its dialog layout on the emulated device. The class setup
 * fixes the logical screen at 176 by 220 and loads the fonts, so the dialog's line widths are
 * measured against that width. The cases patch a PNG's palette, read a .multi container's entries
 * in sequence, and trace how showDialog wraps text through an anonymous GameScreen whose abstract
 * hooks do nothing.
 */
package com.dorladex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Bootstrap;
import unnamed.FontHelper;
import unnamed.GameScreen;

/** GameScreen's own rules on MicroEmulator's device, which the running MIDlet sets up. */
public class GameScreenTest {

    private static Phone phone;

    @BeforeClass
    public static void host() throws Exception {
        phone = new Phone();
        Bootstrap.logicalWidth = 176;
        Bootstrap.logicalBottom = 220;
        GameScreen.midlet = new Midlet();
        FontHelper.initialize(Bootstrap.fontMetrics, 16);
    }

    @AfterClass
    public static void end() throws Exception {
        phone.close();
    }

    @Test
    public void loadPngPalettePatchesThePaletteAndWritesItsCrc() throws IOException {
        // A 4 by 2 one-bit image whose palette holds black at index 0 and blue at index 1; only
        // pixel (3, 1) uses index 1.
        BufferedImage source = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 2, new byte[] { 0, 0 }, new byte[] { 0, 0 }, new byte[] { 0, (byte) 255 }));
        source.getRaster().setSample(3, 1, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "png", out);
        byte[] png = out.toByteArray();

        // With the patch bytes 1, FF, 80, 00, the pixel of palette index 1, position 7 in the
        // row-major read (x 3, y 1), must come out FF8000 while index 0 stays black.
        Image image = GameScreen.loadPngPalette(null, 0, png, new byte[] { 1, (byte) 0xFF, (byte) 0x80, 0 });

        int[] pixels = new int[8];
        image.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        assertEquals(0xFF8000, pixels[7] & 0xFFFFFF);
        assertEquals(0x000000, pixels[0] & 0xFFFFFF);
        // A PNG chunk's CRC-32 covers its 4-byte type and its data, here 6 bytes for two RGB
        // entries, and is stored right after them; the mask compares it as unsigned.
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        CRC32 crc = new CRC32();
        crc.update(png, plte, 4 + 6);
        DataInputStream stored = new DataInputStream(new java.io.ByteArrayInputStream(png, plte + 10, 4));
        assertEquals(crc.getValue(), stored.readInt() & 0xFFFFFFFFL);
    }

    @Test
    public void theResourceContainerGivesItsEntriesInOrder() throws IOException {
        String[] names = GameScreen.openResourceIndex("/art/font8n.multi");
        assertEquals(3, names.length);
        // The first entry is skipped; the second is the font header text and the third is 94
        // bytes, one per character from '!' to '~' (0x7E - 0x21 + 1).
        GameScreen.readNextChunk(null, null, 0);
        assertEquals("HFONT SPCOL MONO 0 SMALL 1 3 ! ~ 8 4", new String(GameScreen.readNextChunk(null, null, 0)));
        assertEquals(94, GameScreen.readNextChunk(null, null, 0).length);
        // AssertionError is an Error, not an Exception, so the catch lets it through and the test
        // fails if a fourth read succeeds.
        try {
            GameScreen.readNextChunk(null, null, 0);
            throw new AssertionError("read past the last entry");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
        GameScreen.closeResourceStream();
    }

    @Test
    public void dialogTextWrapsAtSpacesKeepsNewlinesSplitsWordsWiderThanALineAndDropsTrailingSpaces() throws Exception {
        String sentence = "then some words that are far too many to stand on one line of the dialog";
        String[] lines = dialogLines("Two lines\n" + sentence);
        assertEquals("Two lines", lines[0]);
        StringBuilder words = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            // Each wrapped line must stay under 176 less 14 pixels, and joining the lines with
            // single spaces must rebuild the sentence, so each break consumes one space.
            assertTrue(lines[i], width(lines[i]) < 176 - 14);
            words.append(i > 1 ? " " : "").append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals(sentence, words.toString());

        String word = "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz";
        lines = dialogLines(word);
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, width(line) < 176 - 14);
        }
        // A word too long for a line is cut into pieces that join back into the word with nothing
        // between them.
        assertEquals(word, String.join("", lines));

        assertEquals("Ends in spaces", String.join("\n", dialogLines("Ends in spaces   ")));
    }

    private static int width(String text) {
        // Defining and selecting the measure slot on each call keeps the width independent of
        // whichever slot was selected before.
        GameScreen.textRenderer.defineFont("measure", 6, -1, 0);
        FontHelper.setFont("measure");
        return FontHelper.getWidth(text);
    }

    /** Shows a dialog that closes by itself after one frame and returns its lines as laid out. */
    private static String[] dialogLines(String text) throws Exception {
        GameScreen screen = new GameScreen() {
            protected int[] getLayout() {
                return new int[] { 33, 187 };
            }

            protected void drawContent(Graphics g) {
            }

            protected void deserializeState(int slot, DataInputStream in) {
            }

            protected byte[] serializeState(int slot) {
                return new byte[0];
            }

            protected void resetState() {
            }
        };
        screen.showDialog("Note", text, false, null, null, 1);
        // Phone.get walks up the superclasses, which this needs because dialogText belongs to a
        // superclass and not to the anonymous class.
        return ((String) Phone.get(screen, "dialogText")).split("\n");
    }
}
