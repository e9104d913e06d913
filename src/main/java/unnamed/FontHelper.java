/*
 * Keeps up to 16 named font slots, each tied to a row of the metrics table (a resource number) and
 * a text color, and draws or measures text in the selected slot. initialize must run first to size
 * the arrays: per-slot arrays are indexed by slot and per-resource arrays by resource number.
 * defineFont loads a resource's data once through Bootstrap.loadFontData, caches it per resource,
 * and builds a colored image per slot, reusing another slot's image when resource and color match.
 * setFont makes a slot current through shared static state (slot, resource, system-font flag,
 * space width), which getHeight, measure, getWidth and drawText read. Rows whose first value is 0
 * use a platform Font instead of an image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontHelper {

	/**
	 * Two palette entries of four bytes (index, red, green, blue): index 0 gets the background
	 * color and index 1 the text color.
	 */
	private static final byte[] imageParams = new byte[] { 0, 0, 0, 0, 1, 0, 0, 0 };

	private static boolean useSystemFont;
	private static int fontCount;
	private static int slotCount;
	private static int currentSlot;
	private static int currentFont;
	private static int spaceWidth;

	private static String[] fontNames;
	private static int[] fontResIds;
	private static int[] fontColors;
	private static int[] fontFlags;

	private static Font[] systemFonts;
	private static Image[] fontImages;
	private static int[][] fontMetrics;
	private static byte[][] fontBytes;
	private static byte[][] fontPalettes;
	private static int[][] charIndexMaps;
	private static int[][] glyphOffsets;
	private static int[][] charWidths;

	/**
	 * Clip rectangle captured at the start of drawText and read by clipText.
	 */
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;

	/**
	 * One-element arrays so clipText can change position and width in place.
	 */
	private int[] posBuf = new int[1];
	private int[] sizeBuf = new int[1];
	/**
	 * Frame layout for fixed-width fonts (0, number of cells, columns, rows), refilled by
	 * drawText.
	 */
	private int[] cellInfo = new int[4];

	/**
	 * The slot count is fixed at 16, and a resource number of -1 marks a slot without a font.
	 * Per-resource arrays get one entry per metrics row.
	 */
	public static void initialize(int[][] metrics, int maxFonts) {
		fontMetrics = metrics;
		fontCount = metrics.length;
		slotCount = 16;
		fontNames = new String[slotCount];
		fontResIds = new int[slotCount];
		fontColors = new int[slotCount];
		fontFlags = new int[slotCount];
		systemFonts = new Font[slotCount];
		fontImages = new Image[slotCount];
		fontBytes = new byte[fontCount][];
		fontPalettes = new byte[fontCount][];
		charIndexMaps = new int[fontCount][];
		glyphOffsets = new int[fontCount][];
		charWidths = new int[fontCount][];
		for (int i = 0; i < slotCount; i++) {
			fontResIds[i] = -1;
		}
	}

	/**
	 * Writes the colors into the shared imageParams and recolors the PNG with them; only the low
	 * 24 bits of each color are used, and null is returned when loading fails.
	 */
	private static Image createFontImage(byte[] bytes, int textColor, int bgColor) {
		Image image = null;

		imageParams[1] = (byte) (bgColor >> 16);
		imageParams[2] = (byte) (bgColor >> 8);
		imageParams[3] = (byte) bgColor;
		imageParams[5] = (byte) (textColor >> 16);
		imageParams[6] = (byte) (textColor >> 8);
		imageParams[7] = (byte) textColor;
		try {
			image = GameScreen.loadPngPalette(null, 0, bytes, imageParams);
		} catch (Exception e) {
			image = null;
			System.out.println("createFontImage problem");
		}
		return image;
	}

	/**
	 * Returns true at once if the name is already defined, even with another resource or color.
	 * Otherwise the name takes the first free slot; the result is false if all 16 slots are in
	 * use, or if a bitmap font image cannot be created, in which case the slot is released again.
	 */
	public final boolean defineFont(String name, int resId, int textColor, int bgColor) {
		int freeSlot = -1;
		int sharedSlot = -1;

		for (int i = 0; i < slotCount; i++) {
			if (fontNames[i] != null && name.compareTo(fontNames[i]) == 0) {
				return true;
			}
		}

		// look for a slot that already holds this font in the same color
		for (int i = 0; i < slotCount; i++) {
			// A system-font row shares any slot with the same resource, a bitmap row only one with
			// the same text color; the last match wins because the loop does not stop.
			if (fontResIds[i] == resId) {
				if (fontMetrics[resId][0] == 0) {
					sharedSlot = i;
				} else if (fontColors[i] == textColor && fontFlags[i] == 0) {
					sharedSlot = i;
				}
			}
		}

		for (int i = 0; i < slotCount; i++) {
			if (fontNames[i] == null) {
				freeSlot = i;
				break;
			}
		}

		if (freeSlot < 0) {
			System.err.println("No free font slot for " + name);
			return false;
		} else {
			fontNames[freeSlot] = name;

			fontResIds[freeSlot] = resId;
			fontColors[freeSlot] = textColor;
			fontFlags[freeSlot] = 0;
			if (sharedSlot >= 0) {
				fontImages[freeSlot] = fontImages[sharedSlot];
				systemFonts[freeSlot] = systemFonts[sharedSlot];
				return true;
			}
			try {
				if (fontMetrics[resId][0] != 0) {
					// Per-resource data is loaded only once; later slots with the same resource
					// reuse fontBytes and the maps.
					if (fontBytes[resId] == null) {
						int index = resId;

						if (fontMetrics[index][0] != 0) {
							Bootstrap.loadFontData(index, fontMetrics, fontBytes, charIndexMaps, glyphOffsets, charWidths, fontPalettes);
						}
					}
					// Bit 4 (NOCOL) uses the image as stored and ignores the color; bit 8 (SPCOL
					// or P16COL) goes through Bootstrap; any other bitmap font recolors index 1
					// with textColor on a 0 background.
					if ((fontMetrics[resId][0] & 4) != 0) {
						fontImages[freeSlot] = Image.createImage(fontBytes[resId], 0, fontBytes[resId].length);
					} else if ((fontMetrics[resId][0] & 8) != 0) {
						fontImages[freeSlot] = Bootstrap.createFontImage(resId, fontBytes[resId], textColor, 0, fontMetrics[resId][0], fontPalettes[resId]);
					} else {
						fontImages[freeSlot] = createFontImage(fontBytes[resId], textColor, 0);
					}
				} else {
					// Face, style and size come from values 1 to 3 of the row.
					systemFonts[freeSlot] = Font.getFont(FontHelper.fontMetrics[resId][1], FontHelper.fontMetrics[resId][2], FontHelper.fontMetrics[resId][3]);
				}
			} catch (Exception e) {
				fontImages[freeSlot] = null;
			}
			// A bitmap font without an image is removed again through unloadFont, so the name
			// stays undefined.
			if (fontImages[freeSlot] == null && fontMetrics[resId][0] != 0) {
				unloadFont(name);
				System.err.println("Error creating font " + name);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * An unknown name leaves the current font as it was and returns false. For bitmap fonts the
	 * space width comes from value 5 of the row.
	 */
	public static boolean setFont(String name) {
		for (int i = 0; i < slotCount; i++) {
			if (fontNames[i] != null && name.compareTo(fontNames[i]) == 0) {
				currentSlot = i;
				currentFont = fontResIds[i];
				useSystemFont = fontMetrics[currentFont][0] == 0;
				if (!useSystemFont) {
					spaceWidth = fontMetrics[currentFont][5];
				}
				return true;
			}
		}
		System.err.println("Couldn't find font " + name);
		return false;
	}

	public static boolean isDefined(String name){
		for(int i=0; i<FontHelper.slotCount; i++){
			if (FontHelper.fontNames[i] != null&& name.compareTo(FontHelper.fontNames[i]) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when the current slot has been cleared; bitmap fonts return value 8, the glyph
	 * height.
	 */
	public static int getHeight() {
		if (fontNames[currentSlot] == null) {
			return 0;
		}

		if (useSystemFont) {
			return systemFonts[currentSlot].getHeight();
		}

		return fontMetrics[currentFont][8];
	}

	/**
	 * Only the slot is cleared, and the per-resource data stays cached. If this was the current
	 * slot, the first remaining font is selected; if none remains, getHeight returns 0.
	 */
	public final void unloadFont(String fontName) {
		int i;
		boolean fontFound = false;

		for (i = 0; i < slotCount; i++) {
			if (FontHelper.fontNames[i] != null && fontName.equals(FontHelper.fontNames[i])) {
				fontFound = true;
				break;
			}
		}

		if (fontFound) {
			fontNames[i] = null;
			systemFonts[i] = null;
			fontImages[i] = null;
			fontResIds[i] = -1;

			if (i == currentSlot) {
				for (int m = 0; m < slotCount; m++) {
					if (fontNames[m] != null) {
						setFont(fontNames[m]);
						break;
					}
				}
			}
		}

		GameScreen.collectGarbageIf(true);
	}

	/**
	 * Sums the advance of length characters from startIndex: a space adds spaceWidth only, a
	 * character outside the row's range or missing from the map adds nothing, and any other adds
	 * spacing value 4 plus its width from the table or fixed width value 9. Example: spacing 1
	 * with widths 6 for 'A' and 5 for 'B' gives 13 for "AB".
	 */
	public static int measure(char[] charArray, int startIndex, int length) {
		if (useSystemFont) {
			return systemFonts[currentSlot].charsWidth(charArray, startIndex, length);
		}

		char currentChar;
		int width = 0;
		int endIndex = startIndex + length;

		for (int i = startIndex; i < endIndex; i++) {
			if ((currentChar = charArray[i]) == 32) {
				width += spaceWidth;
			} else {
				int glyphIndex;
				if (fontMetrics[currentFont][6] <= currentChar
						&& currentChar <= fontMetrics[currentFont][7]
						&& (glyphIndex = charIndexMaps[currentFont][currentChar - fontMetrics[currentFont][6]]) >= 0) {
					width += fontMetrics[currentFont][4]
							+ (charWidths[currentFont] != null ? charWidths[currentFont][glyphIndex]
									: fontMetrics[currentFont][9]);
				}
			}
		}

		return width;
	}
	
	/**
	 * Same sum as measure over a whole String; drawText uses it to shift text for HCENTER and
	 * RIGHT anchors.
	 */
	public static int getWidth(String text) {
		if (useSystemFont) {
			return systemFonts[currentSlot].stringWidth(text);
		}

		char currentChar;
		int width = 0;

		for (int i = 0; i < text.length(); i++) {
			if ((currentChar = text.charAt(i)) == 32) {
				width += spaceWidth;
			} else {
				int glyphIndex;
				if (fontMetrics[currentFont][6] <= currentChar
						&& currentChar <= fontMetrics[currentFont][7]
						&& (glyphIndex = charIndexMaps[currentFont][currentChar - fontMetrics[currentFont][6]]) >= 0) {
					width += fontMetrics[currentFont][4]
							+ (charWidths[currentFont] != null ? charWidths[currentFont][glyphIndex]
									: fontMetrics[currentFont][9]);
				}
			}
		}

		return width;
	}

	/**
	 * System fonts draw directly with the slot color and the given anchor. Bitmap fonts place
	 * glyphs one by one from a top-left corner worked out from the anchor, and VCENTER throws
	 * IllegalArgumentException. Clip tests are skipped unless the clip differs from the full
	 * GameScreen view.
	 */
	public final void drawText(Graphics g, String text, int x, int y,
			int anchor) {
		if (useSystemFont) {
			g.setColor(fontColors[currentSlot]);
			g.setFont(systemFonts[currentSlot]);
			g.drawString(text, x, y, anchor);
			return;
		}

		clipLeft = g.getClipX();
		clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		clipRight = clipLeft + clipWidth;
		clipBottom = clipTop + clipHeight;

		boolean clipsVertically = false;
		boolean clipsHorizontally = false;


		if (clipTop != 0 || clipBottom != GameScreen.viewHeight) {
			clipsVertically = true;
		}

		if (clipLeft != 0 || clipRight != GameScreen.viewWidth) {
			clipsHorizontally = true;
		}

		Image fontImage = fontImages[currentSlot];
		int h = fontMetrics[currentFont][8];

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			// The baseline is taken as 7/8 of the glyph height, so h = 16 moves y up by 14.
			y -= h - h / 8;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			throw new IllegalArgumentException();
		}

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= getWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= getWidth(text);
		}

		// Text wholly above or below the clip is dropped before any glyph is drawn.
		if (clipsVertically && (y >= clipBottom || y + h < clipTop)) {
			return;
		}

		char currentChar;
		int glyphIndex;
		int charWidth;
		int charWidthRaw;
		int charXOffset;
		int clipResult = 0;
		int zeroWidth = 0;

		// digits are drawn in the width of '0' so numbers line up
		if (fontMetrics[currentFont][6] <= 48 && 48 <= fontMetrics[currentFont][7]) {
			if (charWidths[currentFont] != null) {
				if ((glyphIndex = charIndexMaps[currentFont][48 - fontMetrics[currentFont][6]]) >= 0) {
					zeroWidth = charWidths[currentFont][glyphIndex];
				}
			}
		}

		// Fonts without offsets are a grid of fixed-width cells: an 80x32 image with width 8 and
		// height 16 gives 10 columns, 2 rows and 20 cells, and the glyph index picks the cell.
		if (glyphOffsets[currentFont] == null) {
			cellInfo[0] = 0;

			int charCols = fontImage.getWidth() / fontMetrics[currentFont][9];
			int rows = fontImage.getHeight() / fontMetrics[currentFont][8];

			cellInfo[1] = charCols * rows;
			cellInfo[2] = charCols;
			cellInfo[3] = rows;
		}

		for (int i=0; i < text.length(); i++) {
			if ((currentChar = text.charAt(i)) == 32) {
				x += spaceWidth;
			} else {
				if (fontMetrics[currentFont][6] <= currentChar
						&& currentChar <= fontMetrics[currentFont][7]) {
					if ((glyphIndex = charIndexMaps[currentFont][currentChar
							- fontMetrics[currentFont][6]]) >= 0) {
						charWidth = charWidthRaw = charWidths[currentFont] != null ? charWidths[currentFont][glyphIndex]
								: fontMetrics[currentFont][9];
						charXOffset = x;

						// With '0' 6 wide and '1' 3 wide, '1' is drawn 2 pixels right and the pen
						// still advances 6 plus spacing.
						if ('0' <= currentChar && currentChar <= '9'
							&& charWidths[currentFont] != null) 
						{
							charWidth = zeroWidth;
							charXOffset += (zeroWidth - charWidthRaw + 1) / 2;
						}

						sizeBuf[0] = charWidth;
						posBuf[0] = charXOffset;

						if(clipsHorizontally) {
							clipResult = clipText(posBuf, sizeBuf);
						}

						// 2 means the glyph starts at or past the clip's right edge, so the loop
						// stops; 1 means it ends left of the clip, so it is not drawn but x still
						// advances. Without horizontal clipping the result stays 0.
						if (clipResult == 2) {
							break;
						}
						
						if (clipResult != 1) {

							if (glyphOffsets[currentFont] != null) {
								int glyphX = glyphOffsets[currentFont][glyphIndex];

								int charYOffset = 0;

								// glyphs wrap onto further rows of the image
								while (glyphX >= fontImage.getWidth()) {
									// Example: image width 128 and offset 300 draw from x 44 on
									// the third row, at y = 2h.
									glyphX -= fontImage.getWidth();
									charYOffset += fontMetrics[currentFont][8];
								}

								g.drawRegion(fontImage, glyphX, charYOffset, charWidthRaw, fontMetrics[currentFont][8], 0, charXOffset, y, Graphics.TOP | Graphics.LEFT);
							} else {
								GameScreen.drawSpriteFrame(g, fontImage, charXOffset, y, Graphics.TOP | Graphics.LEFT, glyphIndex, 0, cellInfo);
							}
						}

						x += charWidth + fontMetrics[currentFont][4];
					}
				}
			}
		}

		// Sets back the clip rectangle read at the start.
		g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * Returns 1 when the span ends left of clipLeft, 2 when it starts at or right of clipRight,
	 * and 0 otherwise.
	 */
	private int clipText(int[] axis, int[] length) {
		int state = 0;

		if (axis[0] + length[0] < clipLeft) {
			state = 1;
			return state;
		}

		if (axis[0] >= clipRight) {
			state = 2;
			return state;
		}

		if (axis[0] < clipLeft) {
			axis[0] = clipLeft;
			length[0] -= clipLeft - axis[0];
		}

		if (axis[0] + length[0] >= clipRight) {
			length[0] -= axis[0] + length[0] - clipRight;
		}

		return state;
	}
	
}
