/*
 * Paints a captioned bar: a bevelled frame whose width follows the caption, a vertical colour
 * gradient filling its inside, an inset frame when selected, then the caption in the small plain
 * font. Every colour and the status string come from UiDrawing resources.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiDrawing;

public class GradientBar
{
    String name;
    String caption;

    boolean selectedState = false;

    public GradientBar(String name, String caption)
    {
        this.name = name;
        this.caption = caption;
    }

    public void paint(Graphics g, int leftX, int topY, int rightX, int bottomY,
            boolean selected)
    {
        int i, captionRightX, y;
        int[] shades;

        // The frame's right edge follows the caption. For example, left 20 plus a 60 px caption
        // plus 10 gives 90.
        captionRightX = leftX + g.getFont().stringWidth(caption) + 10;

        UiDrawing.drawBevelBorder(g, leftX, captionRightX, topY, bottomY,
                UiDrawing.getIntResource(52),
                UiDrawing.getIntResource(53));

        // One shade per interior row: with topY 10 and bottomY 20 the loop below covers rows 11 to
        // 19, nine rows, matching the nine shades asked for.
        shades = UiDrawing.interpolateColors(UiDrawing.getIntResource(18),
            UiDrawing.getIntResource(19), bottomY - topY - 1);

        for (i = 0, y = topY + 1; y <= bottomY - 1; y++, i++) {
            g.setColor(shades[i]);
            g.drawLine(leftX + 1, y, captionRightX - 1, y);
        }

        if (selected) {
            UiDrawing.drawInsetFrame(g, leftX, captionRightX, topY, bottomY);
            // Painting a selected bar also publishes a status string through PageView's shared
            // static field.
            PageView.statusText = UiDrawing.getStringResource(129);
        }

        g.setColor(UiDrawing.getIntResource(20));
        // The caption was measured with whatever font g held on entry, so the frame width follows
        // that font rather than this one.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.drawString(caption, leftX + 6, topY + 1, Graphics.LEFT | Graphics.TOP);
    }
}
