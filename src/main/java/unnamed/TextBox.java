/*
 * Draws a bevelled box, plus an inset frame when it has focus, and wraps text inside it by
 * character widths into at most maxLines lines, each holding at most width pixels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiDrawing;

class TextBox {

	public String label, text, name;
	public int maxLines = 1, width = 5;

	public void drawWrappedText(Graphics g, int left, int top, int right,
			int bottom, boolean focused) {

		UiDrawing.drawBevelBorder(g, left, right, top, bottom, UiDrawing.getIntResource(52),
				UiDrawing.getIntResource(53));

		if (focused)
			UiDrawing.drawInsetFrame(g, left, left + width, top, bottom);

		// A null or empty text draws only the frame.
		if (text == null || text.length() <= 0) {
			return;
		}

		g.setColor(UiDrawing.getIntResource(47));
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		Font f = g.getFont();

		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);

		int x = left + 2;
		int y = top + 1;
		int lines = 1;
		int lineWidth = 0;

		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			int charWidth = f.charWidth(ch);
			lineWidth += charWidth;

			// A line breaks once its running width exceeds width; the overflowing character
			// opens the new line.
			if (lineWidth > width) {

				if (lines >= maxLines) {
					return;
				}

				lineWidth = charWidth;
				y += f.getHeight() + 1;
				x = left + 2;
				++lines;
			}

			g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
			// The next character goes right after the line's running width. Example: width 20 with
			// 8 px characters moves the third character to a new line.
			x = lineWidth + left + 2;
		}

	}

}
