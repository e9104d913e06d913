/*
 * Holds a one-line text entry edited with phone keypad codes. addKey handles cursor moves (13
 * left, 14 right), deletion before the cursor (15), the key 10 mode toggle and the character keys,
 * which go through insertKeyChar and the KEY_CHARS lists. draw shows the label, the text scrolled
 * so the cursor stays visible, and a blinking cursor. The key methods and draw share the cursor,
 * lastKey, cycleIndex and the two time stamps, which decide multi-tap cycling and cursor blinking.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputField {
	
	private String label;
	private StringBuffer textBuffer;
	
	private int maxLength;
	private int length;
	private int scrollX;
	private int cursor;
	
	/**
	 * When set, number keys insert only their digit.
	 */
	public boolean upperCase;
	public boolean showText;
	
	private boolean freshKey;
	private boolean dirty;
	private boolean noBorder;
	
	private int lastKey;
	private int cycleIndex;
	
	private long lastPressTime;
	private long cursorBlinkUntil;

	/**
	 * Indexed by key code: 0 to 9 hold the multi-tap lists, 11 a space, and 12 to 21 only the
	 * digit, reached by adding 12 when upperCase is set, so key 2 gives index 14, "2".
	 */
	private static final String[] KEY_CHARS = {
			"0",
			".,?!1@\'-_():;&/%*#+<=>\"$[]{}^|~",
			"abcABC2",
			"defDEF3",
			"ghiGHI4",
			"jklJKL5",
			"mnoMNO6",
			"pqrsPQRS7",
			"tuvTUV8",
			"wxyzWXYZ9",
			"",
			" ", 
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"", " "
	};
	
	/**
	 * The label is copied and the buffer sized to maxLength; cursorBlinkUntil starts at the
	 * current time, so no multi-tap window is open.
	 */
	public InputField(ChaoticCanvas parentCanvas, String label,
			int maxLength, boolean noBorder) {
		this.label = new String(label);
		this.textBuffer = new StringBuffer(maxLength);
		this.maxLength = maxLength;
		cursor = 0;
		scrollX = 0;
		lastPressTime = 0L;
		length = 0;
		upperCase = false;
		freshKey = true;
		dirty = false;
		cursorBlinkUntil = System.currentTimeMillis();
		this.noBorder = noBorder;
	}

	/**
	 * Removes the first 99 characters, which is the whole buffer for fields up to that size, keeps
	 * at most maxLength characters of text and puts the cursor at the end.
	 */
	public final void setText(String text) {
		textBuffer.delete(0, 99);
		textBuffer.append(text.substring(0, text.length() < maxLength ? text.length() : maxLength));
		length = textBuffer.length();
		cursor = length; 
	}

	public final String getText() {
		return textBuffer.toString();
	}

	public final void draw(Graphics g, String fontName, int x, int y,
			int width, boolean isSelected) {
		if (isSelected) {
			g.setColor(0xFFFF00);
		} else {
			g.setColor(0xFFFFFF);
		}
		FontHelper.setFont(fontName);
		int height = FontHelper.getHeight() + 4;
		
		if (!noBorder) {
			g.drawRect(x, y, width, height);
		}
		g.setColor(0xFFFFFF);
		GameScreen.textRenderer.drawText(g, label, x, y - 2, Graphics.BASELINE | Graphics.LEFT);
		StringBuffer text = new StringBuffer(textBuffer.toString());
		int cursorWidth = FontHelper.getWidth(text.toString().substring(0,
				cursor));
		int cursorX = x + scrollX + cursorWidth + 2;
		// keep the cursor inside the visible part of the field
		if (cursorX > x + width - 8) {
			// Example: x 0, width 90, text width 100 and scrollX 0 put the cursor at 102, past 82,
			// so scrollX becomes -20; once scrolled, a cursor left of two thirds of the width
			// scrolls back, and scrollX never goes above 0.
			scrollX -= cursorX - (x + width - 8);
		} else if (scrollX < 0 && cursorX < x + 2 + (width << 1) / 3) {
			scrollX += x + 2 + (width << 1) / 3 - cursorX;
		}
		if (scrollX > 0) {
			scrollX = 0;
		}
		cursorX = x + scrollX + cursorWidth + 2;
		GameScreen.textRenderer.drawText(g, text.toString(), x + scrollX + 2, y + 3, Graphics.TOP | Graphics.LEFT);
		// The cursor shows in the second half of each 1024 ms period since the last key press, and
		// not at all while a multi-tap window is open (before cursorBlinkUntil).
		if (isSelected && (System.currentTimeMillis() < lastPressTime|| (System.currentTimeMillis() - lastPressTime & 1023L) > 512L)) {
			if (System.currentTimeMillis() > cursorBlinkUntil) {
				g.drawLine(cursorX, y + 3, cursorX, y + FontHelper.getHeight() + 3);
			}
		}
	}
	
	public final void addKey(int key) {
		lastPressTime = System.currentTimeMillis();
		boolean inserted = false;
		if (key == 13 && cursor != 0) {
			cursor--;
		} else if (key == 14 && cursor < textBuffer.length()) {
			cursor++;
		} else if (key == 15 && cursor != 0) {
			textBuffer.deleteCharAt(cursor - 1);
			length--;
			cursor--;
		} else if (key == 10) {
			if (freshKey) {
				freshKey = false;
			} else if (!upperCase) {
				upperCase = true;
			} else if (upperCase) {
				upperCase = false;
				freshKey = true;
			}
		} else if (key == 11) {
			insertKeyChar(key);
			inserted = true;
		} else if (key >= 0 && key <= 9) {
			insertKeyChar(key + (upperCase ? 12 : 0));
			inserted = true;
		} else if (key == 10) {
			insertKeyChar(10 + (upperCase ? 12 : 0));
			inserted = true;
		}

		// A key that inserts nothing closes the multi-tap window, so the next character key
		// inserts instead of cycling and the cursor can show again.
		if(!inserted) {
			cursorBlinkUntil = System.currentTimeMillis();
		}
		lastKey = key;
	}
	
	/**
	 * Within 1024 ms of the last insert, the same key replaces the character before the cursor
	 * with the next one in its list, wrapping. Pressing key 2 three times gives a, then b, then c.
	 * A key with a list of one character (0, the space) inserts it again.
	 */
	private void insertKeyChar(int keyChar) {
		// repeated presses of the same key cycle through its characters
		if (keyChar == lastKey && KEY_CHARS[keyChar].length() > 1 && System.currentTimeMillis() < cursorBlinkUntil) {
			if (KEY_CHARS[keyChar].length() <= cycleIndex) {
				cycleIndex = 0;
			}
			textBuffer.setCharAt(cursor - 1, KEY_CHARS[keyChar].charAt(cycleIndex++));
		} else {
			// A new character is dropped when the field is full, and the multi-tap window is not
			// renewed.
			if (length >= maxLength) {
				return;
			}
			cycleIndex = 0;
			// cycleIndex ends at 1, so the next press of the same key replaces this character with
			// the second one in the list.
			textBuffer.insert(cursor++, KEY_CHARS[keyChar].charAt(cycleIndex++));
			length++;
		}
		// Each insert or replacement opens a new 1024 ms window for cycling.
		cursorBlinkUntil = System.currentTimeMillis() + 1024L;
	}
}
