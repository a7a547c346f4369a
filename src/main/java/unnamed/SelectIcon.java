/*
 * Draws a selection marker from UiDrawing sprite cells one pixel below y: cells 0 and 1 when
 * unfocused, 2 and 3 when focused, the odd cell when highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.UiDrawing;

class SelectIcon
{
    public String name;
    public boolean highlighted = false;

    SelectIcon(String name, boolean highlighted)
    {
        this.name = name;
        this.highlighted = highlighted;
    }

    public void paint(Graphics g, int x, int y, boolean focused)
    {
        if (focused)
            UiDrawing.drawSpriteCell(g, highlighted ? 3 : 2, x, y + 1, Graphics.TOP | Graphics.LEFT);
        else
            UiDrawing.drawSpriteCell(g, highlighted ? 1 : 0, x, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
