package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiDrawing;

class TextBox {

	public String label, text, tag;
	public int maxLines = 1, padding = 5;

	/**
	 * Null or empty text still gets the frame, just no characters.
	 */
	public void drawWrappedText(Graphics g, int xpos, int ypos, int width,
			int height, boolean backingNeeded) {

		UiDrawing.drawBevelBorder(g, xpos, width, ypos, height, UiDrawing.getIntResource(52),
				UiDrawing.getIntResource(53));

		if (backingNeeded)
			UiDrawing.drawInsetFrame(g, xpos, xpos + padding, ypos, height);

		if (text == null || text.length() <= 0) {
			return;
		}

		g.setColor(UiDrawing.getIntResource(47));
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		Font f = g.getFont();

		char[] c = new char[text.length()];
		text.getChars(0, text.length(), c, 0);

		int x = xpos + 2;
		int y = ypos + 1;
		int us = 1;
		int uw = 0;

		for (int e = 0; e < c.length; e++) {
			char ch = c[e];
			int cw = f.charWidth(ch);
			uw += cw;

			// A line breaks once its running width exceeds padding; the overflowing character
			// opens the new line.
			if (uw > padding) {

				// Past maxLines the rest of the text is dropped.
				if (us >= maxLines) {
					return;
				}

				uw = cw;
				y += f.getHeight() + 1;
				x = xpos + 2;
				++us;
			}

			g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
			// x follows the running width, so each character sits right after the previous ones.
			x = uw + xpos + 2;
		}

	}

}
