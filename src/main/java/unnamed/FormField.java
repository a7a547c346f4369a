/*
 * Holds one key/value form entry and paints it as a bevelled box showing the value, or one
 * asterisk per character when masked, cut to fit the box. When focused, it also publishes its
 * label as the page status text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class FormField
{
	public String key;
	public String value;
	public boolean masked;
	public String displayText;
	public int color;
	
	FormField(String key, String value, String displayText, boolean masked, int color)
	{
		this.key = key;
		this.value = value;
		if (displayText != null)
		{
			this.displayText = displayText;
		}
		else
		{
			// The label falls back to the key when no display text is given.
			this.displayText = key;
		}
		this.masked = masked;
		this.color = color;
	}

	public void paint(Graphics g, int x1, int y1, int x2, int y2, boolean hasFocus)
	{
		UiDrawing.drawBevelBorder(g, x1, x2, y1, y2, 
				 UiDrawing.getIntResource(52),
				 UiDrawing.getIntResource(53));
		if (hasFocus)
		{
			UiDrawing.drawInsetFrame(g, x1, x2, y1, y2);
			if (displayText != null)
			{
				PageView.statusText = displayText;
			}
		}
		g.setColor(color);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		String displayValue = "";
		if (masked)
		{
			// Masking reads value.length(), so value must be non-null here.
			for (int i = 0; i < value.length(); i++)
			{
				displayValue += "*";
			}
		}
		else
		{
			displayValue = value;
		}
		// The text is cut to the box width minus 10 pixels and drawn 2 pixels in from the left
		// edge, so it stays inside the border.
		displayValue = AppCanvas.truncateToWidth(displayValue, x2 - x1 - 10, g);
		g.drawString(displayValue, x1 + 2, y1 + 1, Graphics.LEFT | Graphics.TOP);
	}	
}
