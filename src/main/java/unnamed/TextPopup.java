package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

/**
 * Scrollable popup of wrapped lines under a title. Lines firstLine through lastLine inclusive are
 * shown, at most linesPerPage at once.
 */
public class TextPopup
{
    // lines of text
    public Vector lines;

    // indices for the first and last line of the range of lines being shown
    private int firstLine = 0;

    private int lastLine = -1;

    // window display settings
    public int style; // 2 = alternate colour scheme

    private String title;

    public static int headerHeight = AppCanvas.fontHeight + 6;

    public static int lineHeight = AppCanvas.fontHeight + 6;

    public int width;

    public int textHeight;

    public static int maxWidth = AppCanvas.screenWidth / 8 * 7;

    public static int maxHeight = AppCanvas.contentHeight / 16 * 14;

    /**
     * Computed once from the unrounded maxHeight. For example, lineHeight 20 and contentHeight 300
     * give maxHeight 252 and 12 lines per page.
     */
    public static int linesPerPage = maxHeight / lineHeight;

    /**
     * Every construction rewrites the shared maxHeight. Since linesPerPage is not recomputed, the
     * result is the same each time, e.g. 12 * 20 = 240.
     */
    public TextPopup(int style, String title)
    {
        this.style = style;
        this.title = title;

        // round height down to a whole number of lines
        maxHeight = linesPerPage * lineHeight;

        lines = new Vector();
        width = maxWidth;
    }

    // add text to the vector of strings
    public void addText(String text)
    {
        // synchronise
        synchronized (lines)
        {
            if (text != null)
            {
                // wrap the text to the current list size (accounting for borders and scroll bar width when needed)
                // With width 210 the wrap width is 194: 4 px for the left text inset and 12 px
                // for the scroll indicators drawn at the right edge.
                Vector wrapped = UiDrawing.wrapText(text, AppCanvas.screenGraphics.getFont(), width - 4 - 12, " ,.;?!", 0);

                // add each line to the main line array
                for (int i = 0; i < wrapped.size(); i++)
                {
                    lines.addElement(wrapped.elementAt(i));

                    // textHeight grows one line at a time until the page is full, then stays at
                    // maxHeight. The rounding in the constructor keeps that last step even, rather
                    // than jumping from 240 to 252.
                    updateHeight();
                }

                // firstLine is left alone, so appended text does not scroll the view.
                updatePageRange();
            }
        }
    }

    // return the text of a specified line
    public String getLine(int line)
    {
        // line must be 0 to size - 1, or Vector throws ArrayIndexOutOfBoundsException.
        return lines.elementAt(line).toString();
    }

    // update the range of lines to show on the current page
    private void updatePageRange()
    {
        // On an empty list lastLine becomes -1, so paint draws no lines.
        if (lines.size() <= linesPerPage)
            lastLine = lines.size() - 1;
        else
            lastLine = firstLine + linesPerPage - 1;
    }

    // update total height of text
    private void updateHeight()
    {
        if (lines.size() > linesPerPage)
            textHeight = maxHeight;
        else
            textHeight += lineHeight;
    }

    // scroll down
    public boolean scrollDown()
    {
        // The return value tells the caller whether the window moved and a repaint is needed.
        if (lastLine != lines.size() - 1)
        {
            firstLine++;
            lastLine++;

            return true;
        }

        return false;
    }

    // scroll up
    public boolean scrollUp()
    {
        if (firstLine != 0)
        {
            firstLine--;
            lastLine--;

            return true;
        }

        return false;
    }

    // paint the text popup
    public void paint(Graphics g, int yOffset)
    {
        // synchronise
        synchronized (lines)
        {
            // window position
            int x1 = (AppCanvas.screenWidth / 2) - (width / 2);
            int y1 = (AppCanvas.screenHeight / 2) - ((textHeight + headerHeight) / 2) + yOffset;

            // set the clip
            g.setClip(x1 - 1, y1 - 1, width + 2, textHeight + headerHeight + 2);

            // draw border
            if (style == 2)
                g.setColor(UiDrawing.getIntResource(38));
            else
                g.setColor(UiDrawing.getIntResource(33));
            // The top and bottom edges are one pixel shorter at each end than the filled band
            // between them, which leaves the corners cut.
            g.drawLine(x1, y1, x1 + width - 1, y1);
            g.fillRect(x1 - 1, y1 + 1, width + 2, textHeight + headerHeight - 1);
            g.drawLine(x1, y1 + textHeight + headerHeight, x1 + width - 1, y1 + textHeight + headerHeight);

            // fill background
            if (style == 2)
                g.setColor(UiDrawing.getIntResource(42));
            else
                g.setColor(UiDrawing.getIntResource(37));
            // Only the text area gets the background; the header keeps the border colour.
            g.fillRect(x1, y1 + headerHeight, width, textHeight);

            // draw header
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (style == 2)
                g.setColor(UiDrawing.getIntResource(39));
            else
                g.setColor(UiDrawing.getIntResource(34));
            g.drawString(AppCanvas.truncateToWidth(title, width - 8, g), x1 + (width / 2), y1 + 1, (Graphics.TOP | Graphics.HCENTER));

            int lineY = y1 + headerHeight;

            // draw each line
            String line = null;
            for (int i = firstLine; i <= lastLine; i++)
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                line = getLine(i);
                if (style == 2)
                    g.setColor(UiDrawing.getIntResource(40));
                else
                    g.setColor(UiDrawing.getIntResource(35));
                g.drawString(line, x1 + 4, lineY, (Graphics.TOP | Graphics.LEFT));
                lineY += lineHeight;
            }

            // draw the scroll indicators if necessary
            if (firstLine > 0)
                UiDrawing.drawScrollUpIcon(g, x1 + width - 12, y1 + headerHeight + 1);
            // The up icon sits one pixel below the header. The down icon ends at the bottom of the last
            // drawn line.
            if (lastLine < lines.size() - 1)
                UiDrawing.drawScrollDownIcon(g, x1 + width - 12, lineY - 12);
        }
    }
}
