/*
 * Loads bitmap-font data for the font table and works out the screen size at startup. loadFontData
 * is the entry point for fonts: rows whose first value has bit 0x20 are read as consecutive chunks
 * from a resource index (image bytes, a text header parsed by parseHeader through nextToken, the
 * character list, then optional palette, widths and offsets), and that header replaces the
 * caller's metrics row; other rows are built from a raw resource and in-memory tables.
 * createFontImage and createP16FontImage then recolor a font image through palette entries.
 * nextToken and parseHeader share the static dataText and parsePos cursor, and the image builders
 * reuse static byte buffers, so each call overwrites the previous call's scratch data. configure
 * reads or measures the screen size and changes it for a few sizes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Bootstrap {

	private static final String[] softKeyTexts = { "softkeyL", "softkeyR" };
	/**
	 * Indexed by font number. Rows whose first value has bit 0x20 (32) have a resource path and
	 * are replaced by their parsed header when loaded; rows starting with 0 list a face, style and
	 * size and have no resource path.
	 */
	public static int[][] fontMetrics = {
			new int[] { 32 },
			new int[] { 32 },
			new int[] { 32 },
			new int[] { 32 },
			new int[] { 32 },
			new int[] { 32 },
			new int[] { 0, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL },
			new int[] { 0, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM }
	};
	private static final String[] fontResourcePaths = {
			"/art/Arial9o.multi",
			"/art/font8n.multi",
			"/art/Arial14o.multi",
			"/art/Arial10o.multi",
			"/art/Arial17o.multi",
			"/art/Arial10b.multi",
			null,
			null
	};
	private static String[] fontTexts = new String[7];
	private static int[][] precomputedTables = new int[6][];

	private static String dataText;
	private static int parsePos;
	private static int[] parsedValues = new int[10];
	private static byte[] paletteBuffer = new byte[64];
	private static byte[] paramBuffer = new byte[8];

	/**
	 * Returns the text from parsePos up to the next space, trimmed, and moves parsePos past that
	 * space. The search starts one character after parsePos, so extra spaces end up trimmed off
	 * the following token. Once parsePos reaches the end it returns the sentinel "-9". Example:
	 * for "HFONT NOCOL" the calls give "HFONT" (parsePos 6), "NOCOL" (parsePos 12), then "-9".
	 */
	private static String nextToken() {
		int searchStart = parsePos + 1;
		int spacePos = dataText.indexOf(' ', searchStart);

		if (spacePos < 0) {
			if (dataText.length() <= parsePos) {
				return "-9";
			}
			spacePos = dataText.length();
		}

		String token = dataText.substring(parsePos, spacePos).trim();
		parsePos = spacePos + 1;

		return token;
	}

	/**
	 * Builds [0] kind and color flags, [1] face, [2] style (always 0), [3] size, [4] spacing added
	 * after each glyph, [5] space width, [6] first and [7] last character code, [8] glyph height
	 * and [9] fixed glyph width. Keywords match by prefix, and an unknown face or size keeps
	 * whatever flags held before. The fourth token is skipped. If [9] is zero or less the result
	 * has only 9 entries, which loadFontData uses to decide whether to read a glyph offset table.
	 */
	private static int[] parseHeader(String header) {
		dataText = header;
		parsePos = 0;

		String token;
		int flags;

		flags = 0;
		token = nextToken();
		
		// Kind is 1, 2 or 3 for HFONT, VFONT and SFONT, or 0 for anything else.
		if (token.startsWith("HFONT")) {
			flags = 1;
		} else if (token.startsWith("VFONT")) {
			flags = 2;
		} else if (token.startsWith("SFONT")) {
			flags = 3;
		}

		token = nextToken();
		
		if (token.startsWith("NOCOL")) {
			flags |= 4;
		} else if (token.startsWith("SPCOL")) {
			flags |= 8;
		} else if (token.startsWith("P16COL")) {
			// P16COL sets both bits 0x18, so a test of bit 8 alone treats it like SPCOL; only the
			// full 0x18 mask selects the 16-color palette path.
			flags |= 0x18;
		}
			
		parsedValues[0] = flags;
		token = nextToken();
		
		if (token.startsWith("PROP")) {
			flags = Font.FACE_PROPORTIONAL;
		} else if (token.startsWith("MONO")) {
			flags = Font.FACE_MONOSPACE;
		}

		parsedValues[1] = flags;
		nextToken();
		parsedValues[2] = 0;
		token = nextToken();
		
		if (token.startsWith("SMALL")) {
			flags = Font.SIZE_SMALL;
		} else if (token.startsWith("MEDIUM")) {
			flags = Font.SIZE_MEDIUM;
		} else if (token.startsWith("LARGE")) {
			flags = Font.SIZE_LARGE;
		}

		parsedValues[3] = flags;
		parsedValues[4] = Integer.parseInt(nextToken());
		parsedValues[5] = Integer.parseInt(nextToken());
		// The first and last codes are given as literal characters, so the tokens ! and ~ give 33
		// and 126.
		parsedValues[6] = nextToken().charAt(0);
		parsedValues[7] = nextToken().charAt(0);
		parsedValues[8] = Integer.parseInt(nextToken());
		parsedValues[9] = Integer.parseInt(nextToken());

		// Example: "HFONT P16COL PROP x SMALL 1 4 ! ~ 12 0" gives [0] = 0x19 and, because the last
		// value is 0, a 9-entry array.
		flags = 10;
		
		if (parsedValues[9] <= 0) {
			flags--;
		}

		int[] result = new int[flags];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = parsedValues[i];
		}
		
		return result;
	}

	/**
	 * Fills the fontIndex entry of each output array. The resource path reads chunks in this
	 * order: image bytes, header text, character list, a palette only for P16COL fonts, a width
	 * stream for proportional fonts, and an offset stream for proportional fonts without a fixed
	 * width; the resource has to hold them in that order. On IOException it only prints a message,
	 * and entries set before the failure keep their values.
	 */
	public static void loadFontData(int fontIndex, int[][] metrics,
			byte[][] fontBytes, int[][] charIndexMaps, int[][] glyphOffsets,
			int[][] charWidths, byte[][] fontPalettes) {
		try {
			if ((metrics[fontIndex][0] & 0x20) != 0) {
				GameScreen.openResourceIndex(fontResourcePaths[fontIndex]);
				byte[] fontData = GameScreen.readNextChunk(null, null, 0);
				fontBytes[fontIndex] = fontData;

				String headerString = new String(GameScreen.readNextChunk(null, null, 0));
				int[] parsedData = parseHeader(headerString);

				// Values from the caller's row override size, spacing and space width from the
				// header, but only when the row is long enough and the value is above -7.
				if (metrics[fontIndex].length > 3 && metrics[fontIndex][3] > -7) {
					parsedData[3] = metrics[fontIndex][3];
				}

				if (metrics[fontIndex].length > 4 && metrics[fontIndex][4] > -7) {
					parsedData[4] = metrics[fontIndex][4];
				}

				if (metrics[fontIndex].length > 5 && metrics[fontIndex][5] > -7) {
					parsedData[5] = metrics[fontIndex][5];
				}

				// The caller's row is replaced by the header array, so later reads of this font
				// use the header layout.
				metrics[fontIndex] = parsedData;

				int charRange = parsedData[7] - parsedData[6] + 1;
				String charString = new String(GameScreen.readNextChunk(null, null, 0));
				int[] charMap = new int[charRange];

				int i;
				for (i = 0; i < charRange; i++) {
					charMap[i] = -1;
				}

				// Each listed character maps to its position in the list, which is its glyph
				// index, measured from the first code in the fontMetrics row; unlisted codes stay
				// -1 and a repeated character keeps its last position. Example: with first code 33
				// and list "AB", entry 32 ('A') becomes 0.
				for (i = 0; i < charString.length(); i++) {
					char ch = charString.charAt(i);
					int index = ch - fontMetrics[fontIndex][6];

					if (index >= 0 && index < charRange) {
						charMap[index] = i;
					}
				}

				// share an identical character map of another font if there is one
				i = 0;

				while (true) {
					if (i >= charIndexMaps.length) {
						break;
					}

					// Only an array equal in length and in every entry is reused, so several fonts
					// may hold the same array instance and none of them may change it in place.
					if (charIndexMaps[i] != null && charIndexMaps[i].length == charMap.length) {
						boolean matchesMap = true;

						for (int j = 0; j < charMap.length; j++) {
							if (charMap[j] != charIndexMaps[i][j]) {
								matchesMap = false;
								break;
							}
						}

						if (matchesMap) {
							break;
						}
					}
					i++;
				}

				if (i < charIndexMaps.length) {
					charIndexMaps[fontIndex] = charIndexMaps[i];
				} else {
					charIndexMaps[fontIndex] = charMap;
				}

				// Only P16COL has both bits; SPCOL alone reads no palette chunk.
				if ((parsedData[0] & 0x18) == 0x18) {
					fontPalettes[fontIndex] = GameScreen.readNextChunk(null, null, 0);
				}

				if (parsedData[1] == Font.FACE_PROPORTIONAL) {
					DataInputStream dis = GameScreen.nextResourceStream(null);
					charWidths[fontIndex] = new int[charRange];

					for (i = 0; i < charRange; i++) {
						// Widths are signed bytes, one per code in the range; drawing code indexes
						// them by the glyph position from the character map.
						charWidths[fontIndex][i] = dis.readByte();
					}
				}

				if (parsedData[1] == Font.FACE_PROPORTIONAL
					&& parsedData.length <= 9) 
				{ 
					int lastOffset = 0;
					int offset = 0;
					DataInputStream dis = GameScreen.nextResourceStream(null);
					glyphOffsets[fontIndex] = new int[charRange];

					// offsets are stored as single bytes; a drop starts the next 256 block
					for (i = 0; i < charRange; i++) {
						// Example: bytes 250 then 10 give offsets 250 and 266.
						int currentOffset = dis.readByte() & 0xFF;

						if (currentOffset < lastOffset) {
							offset += 256;
						}

						glyphOffsets[fontIndex][i] = currentOffset + offset;
						lastOffset = currentOffset;
					}
				}
				GameScreen.closeResourceStream();
			} else {
				// Rows without bit 0x20 read the whole resource as the image and build the map
				// from fontTexts and the fontMetrics range.
				fontBytes[fontIndex] = GameScreen.readResourceBytes(
						fontResourcePaths[fontIndex], 1000);
				int charRange = fontMetrics[fontIndex][7] - fontMetrics[fontIndex][6] + 1;
				charIndexMaps[fontIndex] = new int[charRange];
				String charString = fontTexts[fontIndex];
				int i;

				for (i = 0; i < charRange; i++) {
					charIndexMaps[fontIndex][i] = -1;
				}

				for (i = 0; i < charString.length(); i++) {
					char ch = charString.charAt(i);
					int index = ch - fontMetrics[fontIndex][6];

					if (index >= 0 && index < charRange) {
						charIndexMaps[fontIndex][index] = i;
					}
				}
				if (fontMetrics[fontIndex][1] == Font.FACE_PROPORTIONAL) {
					// With a fixed width ([9] present) the table holds widths only; otherwise it
					// interleaves offset and width per code, so {0, 5, 5, 6} gives offsets 0, 5
					// and widths 5, 6.
					if (fontMetrics[fontIndex].length > 9) {
						charWidths[fontIndex] = precomputedTables[fontIndex];
					} else {
						glyphOffsets[fontIndex] = new int[charRange];
						charWidths[fontIndex] = new int[charRange];
						int tableIndex = 0;

						for (i = 0; i < charRange; i++) {
							glyphOffsets[fontIndex][i] = precomputedTables[fontIndex][tableIndex++];
							charWidths[fontIndex][i] = precomputedTables[fontIndex][tableIndex++];
						}
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Couldn't load font " + fontResourcePaths[fontIndex]);
		}
	}

	/**
	 * palette16 holds palettes of 16 RGB colors, 48 bytes each. The chosen palette is copied into
	 * paletteBuffer as 16 four-byte entries (index, red, green, blue), which recolor the PNG.
	 * Returns null when loading fails.
	 */
	private static Image createP16FontImage(byte[] pngData, int color, byte[] palette16) {
		Image image = null;
		int matchedColorIndex = 0;
		int numColors = palette16.length / 48;

		// pick the first palette whose text color is close to the requested one
		for (int i = 0; i < numColors; i++) {
			// Compares the requested color with entry 1 of palette i (offset i*48+3); a palette
			// matches when no channel differs by 32 or more, and palette 0 is used when none
			// match. Example: 0xFFFFFF against (240, 250, 255) gives a largest difference of 15,
			// so that palette is taken.
			int colorOffset = (i << 4) * 3 + 3;
			int redDiff = Math.abs((color >> 16 & 0xFF) - (palette16[colorOffset++] & 0xFF));
			int greenDiff = Math.abs((color >> 8 & 0xFF) - (palette16[colorOffset++] & 0xFF));
			int blueDiff = Math.abs((color & 0xFF) - (palette16[colorOffset] & 0xFF));
			int greatestDiff = 0;

			if (redDiff > 0) {
				greatestDiff = redDiff;
			}
			if (greenDiff > greatestDiff) {
				greatestDiff = greenDiff;
			}
			if (blueDiff > greatestDiff) {
				greatestDiff = blueDiff;
			}

			if (greatestDiff < 32) {
				matchedColorIndex = i;
				break;
			}
		}

		int paletteOffset = 0;
		int srcIndex = (matchedColorIndex << 4) * 3;

		for (int j = 0; j < 16; j++) {
			paletteBuffer[paletteOffset++] = (byte) j;
			paletteBuffer[paletteOffset++] = palette16[srcIndex++];
			paletteBuffer[paletteOffset++] = palette16[srcIndex++];
			paletteBuffer[paletteOffset++] = palette16[srcIndex++];
		}

		try {
			image = GameScreen.loadPngPalette(null, 0, pngData, paletteBuffer);
		} catch (Exception e) {
			image = null;
			System.out.println("P16 Create Font Image error");
		}

		return image;
	}

	/**
	 * Flags with both bits 0x18 go to the 16-color path. Otherwise paramBuffer holds two four-byte
	 * palette entries, index 2 set to bgColor and index 1 to textColor, using only the low 24 bits
	 * of each color. The shared buffer is rewritten on every call, and null is returned when
	 * loading fails.
	 */
	public static Image createFontImage(int fontIndex, byte[] pngData, int textColor, int bgColor, int fontFlags, byte[] palette16) {
		if ((fontFlags & 0x18) == 0x18) {
			return createP16FontImage(pngData, textColor, palette16);
		}
		Image image = null;
		paramBuffer[0] = 2;
		paramBuffer[1] = (byte) (bgColor >> 16);
		paramBuffer[2] = (byte) (bgColor >> 8);
		paramBuffer[3] = (byte) bgColor;
		paramBuffer[4] = 1;
		paramBuffer[5] = (byte) (textColor >> 16);
		paramBuffer[6] = (byte) (textColor >> 8);
		paramBuffer[7] = (byte) textColor;
		try {
			image = GameScreen.loadPngPalette(null, 0, pngData, paramBuffer);
		} catch (Exception e) {
			image = null;
			System.out.println("Specific.createFontImage() problem");
		}
		return image;
	}

	/**
	 * A missing or non-numeric Screen-Width or Screen-Height property is ignored. If either size
	 * is still 0, a FullScreenCanvas is created only to read its size and is then left for the
	 * collector.
	 */
	public final void configure(MIDlet midlet) {
		try {
			screenWidth = Integer.parseInt(midlet.getAppProperty("Screen-Width"));
		} catch (Exception e) {
		}
		try {
			screenHeight = Integer.parseInt(midlet.getAppProperty("Screen-Height"));
		} catch (Exception e) {
		}
		
		if (screenWidth == 0 || screenHeight == 0) {
			Displayable canvas = new FullScreenCanvas(this);
			
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			
			System.gc();
		}

		// Width 151 to 200 with height 171 to 189 becomes height 214 with scale 11, height below
		// 170 becomes 208, and heights of exactly 170 or of 190 and above stay. Example: 176x180
		// gives 176x214 with scale 11, and 240x266 gives 240x320 with scale 11.
		if (screenWidth > 150 && screenWidth <= 200) {
			if (screenHeight < 190 && screenHeight > 170) {
				scale = 11;
				screenHeight = 214;
			} else if (screenHeight < 170) {
				screenHeight = 208;
			}
		} else if (screenWidth == 240 && screenHeight < 280) {
			scale = 11;
			screenHeight = 320;
		}

		// the view that GameScreen draws: the worked-out size, its top at 0
		logicalWidth = screenWidth;
		logicalTop = 0;
		logicalBottom = screenHeight;
	}
	/**
	 * Zero until configure sets them; configure treats zero as not yet known.
	 */
	public static int screenWidth, screenHeight;

	public static int logicalWidth, logicalTop, logicalBottom;

	/**
	 * configure sets 11 for the sizes it stretches and otherwise leaves the value unchanged.
	 */
	public static int scale = 0;
}
