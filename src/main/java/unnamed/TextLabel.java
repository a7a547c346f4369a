package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiDrawing;

/**
 * Draws a string in the colour, font style and size captured from a Graphics when the label is
 * built.
 */
public class TextLabel {

	public int color, fontSize;
	public String text;
	public int state = -1, fontStyle = Font.STYLE_PLAIN;

	/**
	 * Takes style, size and colour from g's current state, so set up g before constructing.
	 */
	TextLabel(Graphics g, String text) {
		this.fontStyle = g.getFont().getStyle();
		this.text = text;
		this.color = g.getColor();
		this.fontSize = g.getFont().getSize();
		this.state = -1;
	}

	public void draw(Graphics g, int x, int y, boolean highlighted, boolean themed) {
		// Only style and size come from the label.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, this.fontStyle, this.fontSize));

		// When highlighted, this also changes PageView.statusText as a side effect.
		if (highlighted) {

			// themed chooses the resource colour pair instead of fixed blue on white.
			if (themed) {
				g.setColor(UiDrawing.getIntResource(59));
			} else {
				g.setColor(0xff);
			}

			g.fillRect(x - 1, y, g.getFont().stringWidth(text) + 2, g.getFont()
					.getHeight());

			PageView.statusText = UiDrawing.getStringResource(220);
			g.setStrokeStyle(Graphics.SOLID);

			if (themed) {
				g.setColor(UiDrawing.getIntResource(60));
			} else {
				g.setColor(0xffffff);
			}

			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

		} else {

			g.setColor(color);

			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

		}

	}

}
