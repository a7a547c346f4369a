/*
 * Keeps and paints a scrolling popup menu of MenuItem rows held in a Vector. Each add measures the
 * new row to widen contentWidth up to maxWidth, and grows contentHeight by one row until the list
 * outgrows visibleCount rows. A window topIndex..bottomIndex chooses which rows paint draws, and
 * selected marks the highlighted row; the navigation methods move both together and wrap at the
 * ends. paint anchors the box's bottom edge y pixels above the screen bottom. Adding, navigation
 * and paint lock on items, while reset and scrollTo lock on the list object itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class MenuList
{
    /**
     * Elements are cast to MenuItem on every read, so anything else added directly would fail with
     * ClassCastException.
     */
    public Vector items;

    /**
     * Absolute index into items, not an offset from topIndex.
     */
    public int selected = 0;

    // First and last index of the items in view.
    private int topIndex = 0;
    private int bottomIndex = 0;

    public int kind;

    public String menuType;
    public String subtitle;

    private String header;

    // Values that determine the size and layout of the box.
    public static int titleHeight = AppCanvas.fontHeight + 6;
    public static int gap = 3;
    public static int itemHeight = AppCanvas.fontHeight + 6;
    public static int padding = 4;
    /**
     * Integer division runs left to right: a 240 px screen gives 240/4*3 = 180.
     */
    public static int maxWidth = AppCanvas.screenWidth/4*3;
    /**
     * With contentHeight 200: 200/16 = 12, times 14 gives 168.
     */
    public static int visibleHeight = AppCanvas.contentHeight/16*14;
    /**
     * Computed once at class load from the initial values above; later changes to visibleHeight do
     * not recompute it.
     */
    public static int visibleCount = visibleHeight / itemHeight;

    /**
     * Only grows: measureItemWidth and setHeader raise it, and nothing here lowers it.
     */
    public int contentWidth;
    /**
     * Height of the rows area without the title: n * itemHeight for n rows up to visibleCount,
     * then visibleHeight.
     */
    public int contentHeight;
    /**
     * Height of each scroll marker painted over the first or last visible row.
     */
    public int arrowHeight = 8;

    public MenuList(int kind, String title)
    {
        this.kind = kind;
        setHeader(title);
        // Rounds the shared static visibleHeight down to whole rows, e.g. 168 with itemHeight 20
        // becomes 8 * 20 = 160; every instance sees the change.
        visibleHeight = (visibleCount) * itemHeight;
        this.items = new Vector();
    }

    /**
     * Stores the header without setHeader, so its width does not widen contentWidth, and kind
     * stays 0.
     */
    public MenuList(String menuType, String header, String subtitle)
    {
        this.menuType = menuType;
        this.subtitle = subtitle;
        this.header = header;
        this.items = new Vector();
    }

    public void reset()
    {
        synchronized (this) {
            // topIndex is zeroed first so scrollTo(0) does not take its above-window branch;
            // updateWindowEnd then rebuilds the window from the top.
            topIndex = 0;
            scrollTo(0);
            updateWindowEnd();
        }
    }

    public void addItem(int iconId, String text, byte type, String rightText,
            int extra, boolean arrow, String suffix)
    {
        synchronized (items) {
            items.addElement(new MenuItem(iconId, text, type, rightText, extra, null, 
                suffix, arrow));
            layoutAfterAdd(iconId, text, rightText, arrow, suffix);
        }
    }

    public void addItemFlagged(int iconId, String text, byte type, String rightText,
            int extra, boolean divided, String detail, boolean arrow)
    {
        synchronized (items) {
            items.addElement(new MenuItem(iconId, text, type, rightText, extra, detail,
                divided, arrow));
            layoutAfterAdd(iconId, text, rightText, divided, detail);
        }
    }

    public void addTitledItem(String text, String detail, boolean divided)
    {
        synchronized (items) {
            items.addElement(new MenuItem(text, detail, divided));
            // Measured as a plain row with no icon, right text or arrow, so its width is padding +
            // text + padding.
            layoutAfterAdd(-1, text, null, false, null);
        }
    }

    /**
     * A null text adds nothing and marks the last item divided instead; on an empty list,
     * lastElement throws NoSuchElementException. contentWidth and contentHeight are left unchanged
     * here.
     */
    public void addEntry(String text, String detail)
    {
        synchronized (items) {
            if (text != null)
                items.addElement(new MenuItem(text, detail, false));
            else
                ((MenuItem) items.lastElement()).divided = true;
        }
    }

    /**
     * editable picks the MenuItem constructor: the plain one receives suffix, the other detail and
     * editable; extra is -1 in both.
     */
    public void insertItem(int iconId, int index, String text, byte type,
            String rightText, String suffix, boolean divide, String detail,
            boolean editable)
    {
        synchronized (items) {
            if (!editable)
                items.insertElementAt(new MenuItem(iconId, text, type,
                        rightText, -1, suffix, divide), index);
            else
                items.insertElementAt(new MenuItem(iconId, text, type,
                    rightText, -1, detail, divide, editable), index);
            // Later rows shift down one position but selected, topIndex and bottomIndex are not
            // moved; an index above size throws ArrayIndexOutOfBoundsException from
            // insertElementAt.
            layoutAfterAdd(iconId, text, rightText, divide, detail);
        }
    }

    /**
     * Sets the last visible index: size - 1 when everything fits (-1 for an empty list), else a
     * full window from topIndex, e.g. topIndex 5 with visibleCount 8 gives 12; the result is not
     * clamped to the list.
     */
    private void updateWindowEnd()
    {
        if (items.size() <= visibleCount)
            bottomIndex = items.size() - 1;
        else
            bottomIndex = topIndex + visibleCount - 1;
    }

    /**
     * Mirror of updateWindowEnd working back from bottomIndex: bottomIndex 19 with visibleCount 8
     * gives topIndex 12.
     */
    private void updateWindowStart()
    {
        if (items.size() <= visibleCount)
            topIndex = 0;
        else
            topIndex = bottomIndex - visibleCount + 1;
    }

    private void layoutAfterAdd(int iconId, String text, String rightText,
            boolean arrow, String suffix)
    {
        measureItemWidth(iconId, text, rightText, arrow, suffix);
        // Height follows the count after the add: with visibleCount 8 the eighth row makes it 8 *
        // itemHeight and any later row pins it at visibleHeight.
        if (items.size() > visibleCount)
            contentHeight = visibleHeight;
        else
            contentHeight += itemHeight;
    }

    private void measureItemWidth(int iconId, String text, String rightText,
            boolean arrow, String suffix)
    {
        int itemWidth = 0;

        // Once the box has reached maxWidth no row can widen it, so measuring stops.
        if (contentWidth < MenuList.maxWidth) {
            // The 12 matches the sprite width paint reserves; with padding 4, an icon and 50 px of
            // text give 8 + 12 + 50 = 70.
            if (iconId != -1)
                itemWidth = padding * 2 + 12 + AppCanvas.smallFont.stringWidth(text);
            else
                itemWidth = padding + AppCanvas.smallFont.stringWidth(text);

            // Only one right-hand element counts, picked in the same order paint draws them; a 30
            // px right text added to the 70 above gives 108.
            if (rightText != null)
                itemWidth += padding * 2 + AppCanvas.smallFont.stringWidth(rightText);
            else if (suffix != null)
                itemWidth += padding * 2 + AppCanvas.smallFont.stringWidth(suffix);
            else if (arrow)
                itemWidth += padding * 2 + 12;
            else
                itemWidth += padding;
                    
            // Wider rows are capped here, and paint truncates their text to fit.
            if (itemWidth > MenuList.maxWidth)
                this.contentWidth = MenuList.maxWidth;
            else if (itemWidth > this.contentWidth)
                this.contentWidth = itemWidth;
        }
    }

    public void setHeader(String s)
    {
        int width;
        header = s;
        width = padding * 2 + AppCanvas.boldFont.stringWidth(s);
        // A box already at maxWidth keeps it; otherwise the bold header width plus padding on both
        // sides may widen it, capped at maxWidth.
        if (this.contentWidth == MenuList.maxWidth)
            return;
        else if (width > MenuList.maxWidth)
            this.contentWidth = MenuList.maxWidth;
        else if (width > this.contentWidth)
            this.contentWidth = width;
    }

    /**
     * Like the other per-index accessors, this casts items.elementAt(i), so an index outside
     * 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    public String getItemText(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.text;
    }

    public String getHeader()
    {
        return header;
    }

    public boolean isSpecial(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        // Type 2 marks a row whose texts paint draws in colour resource 30 whatever the selection.
        return item.type == 2;
    }

    public int getItemExtra(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.extra;
    }

    public String getItemRight(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.rightText;
    }

    public boolean hasArrow(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.arrow;
    }

    public String getItemDetail(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.detail;
    }

    public int getItemIcon(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.icon;
    }

    public String getItemSuffix(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.suffix;
    }

    public boolean isItemDivided(int i)
    {
        MenuItem item = (MenuItem) items.elementAt(i);
        return item.divided;
    }

    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Moves the window one step only: window 0..7 with scrollTo(8) becomes 1..8, and window 3..10
     * with scrollTo(2) becomes 2..9, so it keeps its size only when position is next to the
     * window.
     */
    public void scrollTo(int position)
    {
        synchronized (this) {
            if (position > bottomIndex) {
                topIndex++;
                bottomIndex = position;
            } else if (position < topIndex) {
                topIndex = position;
                bottomIndex--;
            }
            
            selected = position;
        }
    }

    public void setItem(int i, int iconId, String text, byte type,
            String rightText, int extra, String detail, boolean arrow)
    {
        synchronized (items) {
            items.setElementAt(new MenuItem(iconId, text, type, rightText, 
                extra, detail, arrow), i);
            // Width is remeasured without a suffix and can only grow; contentHeight stays as is
            // because the row count does.
            measureItemWidth(iconId, text, rightText, arrow, null);
        }
    }

    public void selectNext()
    {
        synchronized (items) {
            // With zero or one item there is nothing to move to.
            if (items.size() > 1) {
                // From the last item the selection wraps to the first and the window returns to
                // the top.
                if (selected == items.size() - 1) {
                    topIndex = 0;
                    selected = 0;
                    updateWindowEnd();
                } else if (selected < bottomIndex - 1) {
                    selected++;
                } else if (selected == bottomIndex - 1) {
                    if (bottomIndex == items.size() - 1)
                        selected++;
                    else {
                        topIndex++;
                        selected++;
                        bottomIndex++;
                    }
                }
            }
        }
    }

    public void selectPrevious()
    {
        synchronized (items) {
            if (items.size() > 1) {
                // From the first item the selection wraps to the last and the window is rebuilt
                // ending there, e.g. 20 items with visibleCount 8 give window 12..19.
                if (selected == 0) {
                    bottomIndex = items.size() - 1;
                    selected = bottomIndex;
                    updateWindowStart();
                } else if (selected > topIndex + 1) {
                    selected--;
                } else if (selected == topIndex + 1) {
                    if (topIndex == 0)
                        selected--;
                    else {
                        topIndex--;
                        selected--;
                        bottomIndex--;
                    }
                }
            }
        }
    }

    /**
     * With 20 items, visibleCount 8 and window 0..7, selected 3 goes to 7 with window 1..8; the
     * next press, from that look-ahead row, gives window 9..16 with selected 15; the next overruns
     * and is pinned to window 12..19 with selected 19.
     */
    public void pageDown()
    {
        synchronized (items) {
            // A list shorter than one window just selects its last row; a list exactly
            // visibleCount long falls through and also ends on its last row.
            if (items.size() < visibleCount)
                selected = items.size() - 1;
            else if (selected == bottomIndex - 1 || selected == items.size()- 1
                    || bottomIndex == items.size() - 1) {
                // The next page starts right after the old bottom, with the selection one row
                // above its bottom.
                topIndex = bottomIndex + 1;
                updateWindowEnd();
                selected = bottomIndex - 1;
                // A window that would run past the end is pinned to the last visibleCount rows
                // with the last row selected.
                if (topIndex + visibleCount > items.size()){
                    bottomIndex = items.size() - 1;
                    topIndex = bottomIndex - visibleCount + 1;
                    selected = items.size() - 1;
                }
            } else {
                // Otherwise the selection moves to the old bottom row and the window advances by
                // one.
                selected = bottomIndex;
                topIndex++;
                updateWindowEnd();
            }
        }
    }

    /**
     * Continuing from window 12..19 with selected 19: the first press gives selected 12, window
     * 11..18; the next, from the row under the top, gives window 4..11 with selected 5; the next
     * would start at -3 and is pinned to 0..7 with selected 0.
     */
    public void pageUp()
    {
        synchronized (items) {
            if (items.size() < visibleCount)
                selected = 0;
            else if (selected == topIndex + 1 || selected == 0
                    || topIndex == 0) {
                // The previous page ends at the old top row.
                bottomIndex = topIndex;
                topIndex = bottomIndex - visibleCount + 1;
                selected = topIndex + 1;
                if (topIndex < 0) {
                    topIndex = 0;
                    bottomIndex = visibleCount - 1;
                    selected = 0;
                }
            } else {
                selected = topIndex;
                topIndex--;
                updateWindowEnd();
            }
        }
    }

    /**
     * Draws the title bar and rows topIndex..bottomIndex; the window must lie inside the list,
     * since each row is read through the index accessors.
     */
    public void paint(Graphics g, int x, int y, boolean focused)
    {
        synchronized (items) {
            int curX = x;
            // Anchors the box above the screen bottom: screenHeight 320, contentHeight 160,
            // titleHeight 20 and y 10 put its top at 130 and its last pixel row at 309.
            int curY = AppCanvas.screenHeight - contentHeight - titleHeight - y;

            int usedWidth = 0;

            // The clip leaves a one-pixel margin on each side for the frame drawn in colour
            // resource 31.
            g.setClip(curX - 1, curY - 1, 
                    contentWidth + 2, contentHeight + titleHeight + 2);
            g.setColor(UiDrawing.getIntResource(31));
            g.drawLine(curX, curY, curX + contentWidth - 1, curY);
            // This fill is one pixel wider on each side than the edge lines, leaving the four
            // corner pixels unpainted.
            g.fillRect(curX - 1, curY + 1, contentWidth + 2, 
                    contentHeight + titleHeight - 2);
            g.drawLine(curX, curY + titleHeight + contentHeight - 1, 
                    curX + contentWidth - 1, curY + titleHeight + 
                    contentHeight - 1);

            g.drawLine(curX, curY + titleHeight - 1, curX + contentWidth - 1, 
                    curY + titleHeight - 1);

            g.setColor(UiDrawing.getIntResource(21));
            g.fillRect(curX, curY + 1, contentWidth, contentHeight + titleHeight - 2);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 
                    Font.SIZE_SMALL));
            g.setColor(UiDrawing.getIntResource(22));
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the header is cut to the width between
            // the paddings and centred in the title bar.
            g.drawString(AppCanvas.truncateToWidth(header, contentWidth - padding * 2, 
                        g), curX + padding,
                    curY + (titleHeight / 2) - g.getFont().getHeight() / 2, 20);
            curY += titleHeight;

            for (int i = topIndex; i <= bottomIndex; i++) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
                        Font.SIZE_SMALL));

                if (i == selected)
                    g.setColor(UiDrawing.getIntResource(24));
                else
                    g.setColor(UiDrawing.getIntResource(23));
                g.fillRect(curX, curY, contentWidth, itemHeight);
                if (getItemIcon(i) != -1) {
                    // The 12 px sprite cell is centred vertically in the row.
                    UiDrawing.drawSpriteCell(g, getItemIcon(i), curX + padding,
                        curY + (itemHeight / 2) - 6, 20);
                    usedWidth += (12 + padding);
                }
                
                // usedWidth now holds the left indent before the text.
                usedWidth += padding;
                curX += usedWidth;

                // Right-aligned text, suffix or arrow; usedWidth collects the width in use.
                if (getItemRight(i) != null) {
                    int rightWidth = g.getFont().stringWidth(getItemRight(i));
                    if (i == selected)
                        g.setColor(UiDrawing.getIntResource(25));
                    else
                        g.setColor(UiDrawing.getIntResource(26));
                    // Special rows override the selection colour chosen just before.
                    if (isSpecial(i))
                        g.setColor(UiDrawing.getIntResource(30));
                    // Drawn flush with the box's right edge and anchored at the row top rather
                    // than centred.
                    g.drawString(getItemRight(i), x + contentWidth - rightWidth, 
                            curY, 20);
                    usedWidth += rightWidth;
                } else if (getItemSuffix(i) != null) {
                    // The extra 4 px keep the suffix off the right edge and are counted in
                    // usedWidth.
                    int suffixWidth = g.getFont().stringWidth(getItemSuffix(i)) + 4;
                    if (i == selected)
                        g.setColor(UiDrawing.getIntResource(29));
                    else
                        g.setColor(UiDrawing.getIntResource(28));
                    g.drawString(getItemSuffix(i), x + contentWidth - suffixWidth, 
                            curY, 20);
                    usedWidth += suffixWidth;
                } else if (hasArrow(i)) {
                    usedWidth += padding * 2 + 12;
                    UiDrawing.drawArrowIcon(g, false, x + contentWidth - 
                            padding - 12, curY + (itemHeight / 2) - 6);
                }

                // The main text gets the width left after indent and right-hand element, e.g. 180
                // - (4 + 12 + 4) - 30 = 130 with an icon and a 30 px right text.
                String text = AppCanvas.truncateToWidth(getItemText(i), contentWidth - usedWidth, g);

                if (isSpecial(i))
                    g.setColor(UiDrawing.getIntResource(30));
                else if (i == selected)
                    g.setColor(UiDrawing.getIntResource(25));
                else
                    g.setColor(UiDrawing.getIntResource(26));

                g.drawString(text, curX, curY + (itemHeight / 2) - 
                        (g.getFont().getHeight() / 2), 20);

                // The divider takes the row's last pixel line, so it stays inside the row's fill.
                if (isItemDivided(i)) {
                    g.setColor(UiDrawing.getIntResource(32));
                    g.drawLine(x, curY + itemHeight - 1, 
                            x + contentWidth - 1, curY + itemHeight -1);
                }

                // curX and usedWidth carry per-row offsets, so they are reset for the next row.
                curX = x;
                usedWidth = 0;
                curY += itemHeight;
            }
        }

        // Scroll markers when items are hidden above or below.
        if (topIndex != 0)
            UiDrawing.drawTiledPanel(g, x, AppCanvas.screenHeight - contentHeight - y,
                    contentWidth, arrowHeight, 0);
        // The top marker covers the start of the first row under the title; this lower one covers
        // the last arrowHeight pixels of the box.
        if (bottomIndex != items.size() - 1)
            UiDrawing.drawTiledPanel(g, x, AppCanvas.screenHeight - arrowHeight - y,
                contentWidth, arrowHeight, 1);
        // The clip goes back to the full screen and the bottom frame line is redrawn, since the
        // lower marker may have painted over it.
        g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        g.setColor(UiDrawing.getIntResource(31));
        g.drawLine(x, AppCanvas.screenHeight - y - 1, x + contentWidth - 1, 
                AppCanvas.screenHeight - y - 1);
    }

    /**
     * False on an empty list, where selected would not index a row.
     */
    public boolean hasSelectedArrow()
    {
        if (items.size() == 0)
            return false;

        return hasArrow(selected);
    }
}
