/*
 * Holds a rectangle's edges and a fill color, and paints it shifted by a delta; color -1 paints
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FilledRect {
  public int left;
  public int top;
  public int right;
  public int bottom;
  public int color = -1;

  FilledRect(int color, int left, int top) {
    this.color = color;
    this.left = left;
    this.top = top;
  }

  public void fill(Graphics g, int deltaX, int deltaY) {
    if (color == -1) {
      return;
    }
    g.setColor(color);
    // The constructor never sets right and bottom, so they stay 0 until assigned.
    g.fillRect(left + deltaX, top + deltaY, right - left, bottom - top);
  }
}
