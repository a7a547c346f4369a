/*
 * Shows a busy indicator, either as a centred panel (modes 2 and 3) or as a framed full-screen
 * view with text or a logo (modes 1 and 4), each with a row of 16-pixel spinner cells. The
 * constructor sizes and centres the window and precomputes the spinner row; paint draws the
 * current state and advances the spinner one step per call. start launches a thread that asks the
 * canvas to refresh the progress region every 150 ms until stop, or another start, replaces the
 * thread reference. paint, start and stop all lock the same object.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class WaitDialog implements Runnable
{
    /**
     * Wait message, already truncated by setText to fit the window.
     */
    String text;

    public int width;

    public int height;

    private int left = 0;

    private int top = 0;

    /**
     * Vertical middle of the window; the text, icon and spinner are placed relative to it.
     */
    private int centerY = 0;

    private AppCanvas canvas;

    /**
     * Position of the leading spinner cell; it runs from 1 up to spinnerCount + 2 so the trailing
     * cells can leave the row.
     */
    private int frame = 1;

    /**
     * Volatile so the spinner thread sees the assignment made by stop; run keeps looping only
     * while this still refers to it.
     */
    private volatile Thread thread = null;

    public static int itemHeight = AppCanvas.fontHeight + 6;

    /**
     * Static, so each new dialog overwrites it for every instance with the current screen font
     * height plus 2.
     */
    public static int lineHeight;

    public int mode;

    int spinnerCount;

    int spinnerX;

    // mode parameter:
    // 1 - full screen, text and spinner
    // 2 - full size panel
    // 3 - panel
    // 4 - full screen, logo and spinner
    public WaitDialog(AppCanvas canvas, int mode, String waitString)
    {
        // copy parameters
        this.canvas = canvas;
        this.text = waitString;
        this.mode = mode;

        // calculate line height
        lineHeight = AppCanvas.screenGraphics.getFont().getHeight() + 2;

        // size the window
        if ((this.mode == 2) || (this.mode == 1) || (this.mode == 4))
        {
            // Modes 1, 2 and 4 leave a 2-pixel margin on each side and exclude the title bar from
            // the height.
            this.width = AppCanvas.screenWidth - 4;
            this.height = AppCanvas.screenHeight - AppCanvas.titleBarHeight - 4;
        }
        else
        {
            // Mode 3, and any other value, gets 7/8 of the screen width and 15/16 of the content
            // height, each divided down by integer division first.
            this.width = (AppCanvas.screenWidth / 8) * 7;
            this.height = (AppCanvas.contentHeight / 16) * 15;
        }

        // wrap the text to the available width
        setText(waitString);

        // position the window
        left = (AppCanvas.screenWidth / 2) - (this.width / 2);
        // Centres the window in the content area below the title bar rather than in the whole
        // screen.
        top = AppCanvas.titleBarHeight + (AppCanvas.contentHeight / 2) - (this.height / 2);
        centerY = top + (height / 2);

        // Fits as many 16-pixel cells as a 10-pixel margin allows and centres the row: width 236
        // gives 14 cells spanning 224 px, so spinnerX = left + 6.
        spinnerCount = (width - 10) / 16;
        spinnerX = (left + ((width - (spinnerCount * 16)) / 2));
    }

    // set the text
    public void setText(String text)
    {
        // Keeps the text 48 px narrower than the window; for width 236 the text is cut to 188 px.
        this.text = AppCanvas.truncateToWidth(text, this.width - 36 - 12,
            AppCanvas.screenGraphics);
    }

    // draw the progress indicator
    public void paint(Graphics g, boolean needsBackground)
    {
        // synchronise
        synchronized (this)
        {
            // set font
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if ((mode == 3) || (mode == 2))
            {
                // full background
                if (needsBackground)
                {
                    // When the caller asks for it, the whole screen's tiled background is
                    // repainted before the panel.
                    g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
                    UiDrawing.drawTiledBackground(g, 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
                }

                // set clipping bounds
                g.setClip(left - 1, top - 1, width + 2, height + 2);

                // draw background
                g.setColor(UiDrawing.getIntResource(44));
                // Lines above and below plus a fill one pixel wider on each side form a 1-pixel
                // border with open corners; the inner fill then covers everything but that border.
                g.drawLine(left, top - 1, left + width - 1, top - 1);
                g.fillRect(left - 1, top, width + 2, height);
                g.drawLine(left, top + height, left + width - 1, top + height);
                g.setColor(UiDrawing.getIntResource(45));
                g.fillRect(left, top, width, height);

                // draw the text
                int textX = ((AppCanvas.screenWidth - 4 - 36 - g.getFont().stringWidth(text)
                    - 4) / 2);
                // textX centres over the screen width, not the panel, after taking off 36 px and
                // two 4 px margins; the text starts 4 px right of it and the icon 6 px after the
                // text ends.
                g.setColor(UiDrawing.getIntResource(46));
                g.drawString(text, textX + 4, centerY - 19 - itemHeight / 2,
                    (Graphics.TOP | Graphics.LEFT));

                // draw icon
                g.drawImage(UiDrawing.getCachedImage(131), textX
                    + g.getFont().stringWidth(text) + 6, centerY - 39, (Graphics.TOP | Graphics.LEFT));

                // draw the spinner
                drawSpinner(g, left, centerY);
            }
            else if ((mode == 1) || (mode == 4))
            {
                // draw background
                UiDrawing.drawFrame(g, 0, 0, 2, AppCanvas.screenWidth,
                    AppCanvas.screenHeight);

                // set clipping bounds
                g.setClip(2, 2, AppCanvas.screenWidth - 4, AppCanvas.screenHeight - 4);

                // vertical position of spinner
                int spinnerY;

                // Mode 4 shows the logo in place of the text and icon.
                if (mode == 4)
                {
                    Image logo = UiDrawing.getCachedImage(122);
                    // A logo that fits in the upper half less 4 px sits with its bottom on centerY
                    // and the spinner at centerY; a taller one is drawn from the top inset with
                    // the spinner directly under it.
                    if (logo.getHeight() <= ((AppCanvas.screenHeight / 2) - 4))
                    {
                        g.drawImage(logo, (AppCanvas.screenWidth / 2)
                            - (logo.getWidth() / 2), centerY, (Graphics.BOTTOM | Graphics.LEFT));
                        spinnerY = centerY;
                    }
                    else
                    {
                        g.drawImage(logo, (AppCanvas.screenWidth / 2)
                            - (logo.getWidth() / 2), 2, (Graphics.TOP | Graphics.LEFT));
                        spinnerY = 2 + logo.getHeight();
                    }
                }
                else
                {
                    // draw the text
                    int textX = ((AppCanvas.screenWidth - 4 - 36 - g.getFont().stringWidth(text)
                        - 4) / 2);
                    g.setColor(UiDrawing.getIntResource(46));
                    g.drawString(text, textX + 4, centerY - 19
                        - itemHeight / 2, (Graphics.TOP | Graphics.LEFT));

                    // draw icon
                    g.drawImage(UiDrawing.getCachedImage(131), textX
                        + g.getFont().stringWidth(text) + 6, centerY - 39,
                        (Graphics.TOP | Graphics.LEFT));

                    spinnerY = centerY;
                }

                // draw the spinner
                drawSpinner(g, left, spinnerY);

                // draw frame
                UiDrawing.drawCornerDots(g, 0, 0, 2, AppCanvas.screenWidth,
                    AppCanvas.screenHeight);
            }
        }
    }

    // draw the spinner (simple animation)
    private void drawSpinner(Graphics g, int left, int y)
    {
        // draw the spinner
        int i;
        for (i = 1; i <= spinnerCount; i++)
        {
            // Three consecutive cells are lit, ending at frame: frame - 2 gets cell 65, frame - 1
            // cell 66 and frame itself cell 67; all other cells show 64.
            if (((frame - 2) == i) || ((frame - 1) == i) || (frame == i))
            {
                int cell;
                if ((frame - 2) == i)
                    cell = 65;
                else if (((frame - 1) == i))
                    cell = 66;
                else
                    cell = 67;

                UiDrawing.drawSpriteCell(g, cell, spinnerX
                    + (16 * (i - 1)), y, (Graphics.TOP | Graphics.LEFT));
            }
            else
                UiDrawing.drawSpriteCell(g, 64, spinnerX + (16 * (i - 1)),
                    y, (Graphics.TOP | Graphics.LEFT));
        }

        // advance animation frame
        frame++;
        // Wraps once the tail has left the row: with 14 cells, frames 1 to 16 are drawn and frame
        // 17 resets to 1. The step happens on each paint, not on each timer tick.
        if ((frame - 2) > spinnerCount) frame = 1;
    }

    // start the spinner
    public synchronized void start()
    {
        // start a new thread
        thread = new Thread(this);
        // Each call starts a new thread; replacing the reference makes any earlier thread's loop
        // end at its next check.
        thread.start();
    }

    // stop the spinner
    public synchronized void stop()
    {
        // The running thread can still issue one refresh after its current sleep before it exits.
        thread = null;
    }

    // run the spinner
    public void run()
    {
        Thread me = Thread.currentThread();

        // Any exception, including an interrupt during the sleep, ends the loop silently.
        try
        {
            while (me == thread)
            {
                Thread.sleep(150); // 150 ms per frame
                // Only requests a refresh of the progress region; the spinner advances only when
                // paint is called.
                canvas.refresh(AppCanvas.REGION_PROGRESS);
            }
        }
        catch (Exception e)
        {}
    }
}
