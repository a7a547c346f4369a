/*
 * Static helpers for an lcdui interface: framed boxes, tiled fills, 12x12 cells cut from a sprite
 * sheet, bevel and inset borders, and nearest-neighbour image scaling, plus text utilities for
 * placeholders, field splitting, replacement, word wrapping, color names and URL bases. Colors and
 * images come from the application's resource table through getIntResource and getCachedImage,
 * keyed by ids cast to short. Decoded images are kept in static fields until clearImageCache drops
 * them. splitField shares splitCursor between calls, so cached splitting works only on successive
 * calls over the same message.
 */
package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiDrawing {
    /**
     * Each class 0 to 5 reads its own color resource; a missing resource yields 0 through
     * getIntResource, which draws black.
     */
    public static int nickColor(int senderClass) {
        switch (senderClass) {
        case 0:
            return getIntResource(114);
        case 1:
            return getIntResource(117);
        case 2:
            return getIntResource(118);
        case 3:
            return getIntResource(115);
        case 4:
            return getIntResource(116);
        case 5:
            return getIntResource(119);
        }
        // Classes outside 0 to 5 use the same color as class 2.
        return getIntResource(118);
    }

    /**
     * Only the first "%s" is replaced: "a %s b %s" with "x" gives "a x b %s". A null value returns
     * text unchanged, while a null text throws NullPointerException at indexOf.
     */
    public static String replacePlaceholder(String text, String value) {
        if (value == null)
            return text;
        int idx = text.indexOf("%s", 0);
        if (idx >= 0) {
            return text.substring(0, idx) + value + text.substring(idx + "%s".length(), text.length());
        }
        return text;
    }

    public static void drawFrame(Graphics g, int x, int y, int thickness, int width,
            int height) {
        Image border = getCachedImage(126);
        // The whole box is filled with color 124, then the clip shrinks to the inner area and that
        // is filled with color 123, so a band of thickness pixels stays in color 124 as the
        // border. The inner clip is left set when the method returns.
        g.setClip(x, y, width, height);
        g.setColor(getIntResource(124));
        g.fillRect(x, y, width, height);
        g.setClip(x + thickness, y + thickness, width
                - 2 * thickness, height - 2 * thickness);
        g.setColor(getIntResource(123));
        g.fillRect(x + thickness, y + thickness,
                width - 2 * thickness, height - 2 * thickness);
        if (border != null)
            if (getIntResource(127) == 0) {
                switch (getIntResource(128)) {
                case 3:
                    g.drawImage(border, x
                            + thickness + width / 2, y
                            + thickness + height / 2, getIntResource(128));
                    break;

                case 20:
                    g.drawImage(border, x + thickness, y
                            + thickness, getIntResource(128));
                    break;

                case 24:
                    g.drawImage(border, x + width
                            - thickness, y + thickness, getIntResource(128));
                    break;

                case 36:
                    g.drawImage(border, x + thickness, y
                            + height - thickness, getIntResource(128));
                    break;

                case 40:
                    g.drawImage(border, x + width
                            - thickness, y + height - thickness,
                            getIntResource(128));
                    break;
                }
            } else
                try {
                    int row = 0;
                    // Tiles the image from the inner top-left corner. A row ends only after a tile
                    // starting past the inner width is drawn, so one extra column can fall outside
                    // and is hidden by the clip. Example: inner width 20, tile width 8 draws
                    // columns at 0, 8, 16 and 24, then starts the next row.
                    for (int col = 0; col < 100; col++) {
                        g
                                .drawImage(border, x + thickness
                                        + col * border.getWidth(), y + thickness
                                        + row * border.getHeight(), 20);
                        if (col * border.getWidth() > width - 2 * thickness) {
                            col = -1;
                            row++;
                        }
                        // Rows stop once a row would start past the inner height: height 10 with
                        // tile height 8 draws rows 0 and 1 and breaks at row 2.
                        if (row * border.getHeight() > height - 2 * thickness)
                            break;
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
    }

    public static void drawCornerDots(Graphics g, int x, int y, int size, int width, int height) {
        g.setColor(getIntResource(124));
        // Each drawLine with equal endpoints sets one pixel. Example: x 0, width 20, size 2 puts
        // the dots in columns 2 and 17, and the same formula applies vertically.
        g.drawLine(x + size, y + size, x + size, y + size);
        g.drawLine(x + size, height - (size * 2) + y + 1, x
                + size, height - (size * 2) + y + 1);
        g.drawLine(width - (size * 2) + x + 1, y + size,
                width - (size * 2) + x + 1, y + size);
        g.drawLine(width - (size * 2) + x + 1, height
                - (size * 2) + y + 1, width - (size * 2) + x + 1, height
                - (size * 2) + y + 1);
    }

    public static void drawImageFrame(Graphics g, int x, int y, int thickness, int width, int height,
            Image img, int bgColor, boolean scale) {
        // Same two-step fill as drawFrame, but the inner area takes bgColor, and the inner clip
        // stays set afterwards.
        g.setClip(x, y, width, height);
        g.setColor(getIntResource(124));
        g.fillRect(x, y, width, height);
        g.setClip(x + thickness, y + thickness, width
                - 2 * thickness, height - 2 * thickness);
        g.setColor(bgColor);
        g.fillRect(x + thickness, y + thickness,
                width - 2 * thickness, height - 2 * thickness);
        if (img != null) {
            // Scaled images are stretched to the inner area and centered with anchor 3; a new
            // scaled image is built on every call. Unscaled images are also drawn with anchor 3,
            // but at half their own size from the inner corner, so their top-left sits at the
            // inner top-left.
            if (scale)
                g.drawImage(scaleImage(img, width - 2 * thickness, height
                        - 2 * thickness), x
                        + thickness + (width - 2 * thickness) / 2, y
                        + thickness + (height - 2 * thickness) / 2, 3);
            else
                g.drawImage(img, x + thickness + img.getWidth() / 2, y
                        + thickness + img.getHeight() / 2, 3);
        }
        // Same four corner pixels as drawCornerDots, with thickness in place of size.
        g.setColor(getIntResource(124));
        g.drawLine(x + thickness, y + thickness, x + thickness, y + thickness);
        g.drawLine(x + thickness, height - (thickness * 2) + y
                + 1, x + thickness, height - (thickness * 2) + y + 1);
        g.drawLine(width - (thickness * 2) + x + 1, y + thickness,
                width - (thickness * 2) + x + 1, y + thickness);
        g.drawLine(width - (thickness * 2) + x + 1, height
                - (thickness * 2) + y + 1, width - (thickness * 2) + x + 1,
                height - (thickness * 2) + y + 1);
    }

    public static void drawSpriteCell(Graphics g, int index, int x, int y, int anchor) {
        // The sheet is loaded once from resource 129 and kept until clearImageCache;
        // getCachedImage itself does not cache id 129.
        if (sheetImage == null)
            sheetImage = getCachedImage(129);
        // The sheet is read as columns of four 12x12 cells: index / 4 picks the column and index %
        // 4 the row. Example: 68 is at (204, 0) and 69 at (204, 12).
        g.drawRegion(sheetImage, index / 4 * 12, index % 4
                * 12, 12, 12, 0, x, y, anchor);
    }

    public static void drawScrollUpIcon(Graphics g, int x, int y) {
        drawSpriteCell(g, 68, x, y, 20);
    }

    public static void drawScrollDownIcon(Graphics g, int x, int y) {
        drawSpriteCell(g, 69, x, y, 20);
    }

    public static void drawScrollLeftIcon(Graphics g, boolean on, int x, int y) {
        drawSpriteCell(g, on ? 61 : 60, x, y, 20);
    }

    public static void drawScrollRightIcon(Graphics g, boolean on, int x, int y) {
        drawSpriteCell(g, on ? 63 : 62, x, y, 20);
    }

    public static void drawArrowIcon(Graphics g, boolean on, int x, int y) {
        drawSpriteCell(g, 59, x, y, 20);
    }

    // fills the area with 6x6 tiles, row by row
    public static void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        // Drawing starts at (x, y) and continues one tile past width and height: width 10 draws
        // tiles at x, x + 6 and x + 12. No clip is set here, so any overflow shows unless the
        // caller clipped.
        Image tile = getCachedImage(130);
        int row = 0;
        for (int col = 0; col < 100; col++) {
            g.drawImage(tile, col * 6 + x, row * 6 + y, 20);
            if (col * 6 > width) {
                col = -1;
                row++;
            }
            if (row * 6 > height)
                break;
        }
    }

    public static void drawTiledPanel(Graphics g, int x, int y, int width, int height,
            int orientation) {
        // The clip is set to the panel and left set, so tiles past the edge and the marker cell
        // are cut to the panel.
        g.setClip(x, y, width, height);
        Image tile = getCachedImage(133);
        int row = 0;
        for (int col = 0; col < 1000; col++) {
            g.drawImage(tile, x + col
                    * tile.getWidth(), y + row * tile.getHeight(), 20);
            if (col * tile.getWidth() > width) {
                col = -1;
                row++;
            }
            if (row * tile.getHeight() > height)
                break;
        }

        // Orientation 0 puts cell 70 at the top, centered with width / 2 - 6 for a 12-pixel cell.
        // Orientation 1 puts cell 71 at y + height - 12, bottom-aligned. Other orientations draw
        // no cell.
        if (orientation == 0)
            drawSpriteCell(g, 70, x + width / 2 - 6, y, 20);
        else if (orientation == 1)
            drawSpriteCell(g, 71, x + width / 2 - 6, y
                    - (12 - height), 20);
    }

    public static final int[] interpolateColors(int from, int to, int count) {
        // The array is allocated before the checks, so a negative count throws
        // NegativeArraySizeException, while a from of -1 or a count of 0 returns null.
        int colors[] = new int[count];
        if (from == -1)
            return null;
        if (count == 0)
            return null;
        if (count == 1) {
            colors[0] = from;
            return colors;
        }
        int fromA = from >>> 24;
        int fromR = from >>> 16 & 0xff;
        int fromG = from >>> 8 & 0xff;
        int fromB = from & 0xff;
        int toA = to >>> 24;
        int toR = to >>> 16 & 0xff;
        int toG = to >>> 8 & 0xff;
        int toB = to & 0xff;
        // Channels are stepped in fixed point with 8 fraction bits. Example: blue 0 to 255 over
        // count 3 gives step 65280 / 2 = 32640, so the colors are blue 0, 127 and 255.
        int stepA = (toA - fromA << 8) / (count - 1);
        int stepR = (toR - fromR << 8) / (count - 1);
        int stepG = (toG - fromG << 8) / (count - 1);
        int stepB = (toB - fromB << 8) / (count - 1);
        int a = fromA << 8;
        int r = fromR << 8;
        int g = fromG << 8;
        int b = fromB << 8;
        colors[0] = from;
        for (int i = 1; i < count; i++) {
            a += stepA;
            r += stepR;
            g += stepG;
            b += stepB;
            // a << 16 and r << 8 move the fixed-point values into the alpha and red bytes, g is
            // already in the green byte, and b >>> 8 drops its fraction.
            colors[i] = (a << 16 & 0xff000000 | r << 8 & 0xff0000 | g & 0xff00 | b >>> 8);
        }

        return colors;
    }

    /**
     * Rounds up for positive operands: 7, 2 gives 4 and 6, 2 gives 3. A b of 0 throws
     * ArithmeticException.
     */
    public static final int ceilDiv(int a, int b) {
        if (a % b > 0)
            return a / b + 1;
        else
            return a / b;
    }

    public static void fillBorderedRect(Graphics g, int x1, int x2, int y1, int y2, int bgColor,
            int border1, int border2) {
        g.setColor(bgColor);
        // The fill covers columns x1 to x2 - 1 and rows y1 + 1 to y2 - 1; the bevel is then drawn
        // over its edges. The parameters are ordered x1, x2, y1, y2.
        g.fillRect(x1, y1 + 1, x2 - x1, (y2 - y1) - 1);
        drawBevelBorder(g, x1, x2, y1, y2, border1, border2);
    }

    public static void drawBevelBorder(Graphics g, int x1, int x2, int y1, int y2, int border1,
            int border2) {
        // border1 draws the left and top edges and border2 the right and bottom. Every line stops
        // one pixel short of its ends, so the four corner pixels stay undrawn.
        g.setColor(border1);
        g.drawLine(x1, y2 - 1, x1, y1 + 1);
        g.drawLine(x1 + 1, y1, x2 - 1, y1);
        g.setColor(border2);
        g.drawLine(x2, y1 + 1, x2, y2 - 1);
        g.drawLine(x2 - 1, y2, x1 + 1, y2);
    }

    public static void drawInsetFrame(Graphics g, int x1, int x2, int y1, int y2) {
        g.setColor(getIntResource(51));
        // drawRect spans width + 1 pixels, so the outer rectangle covers x1 + 1 to x2 - 1 and the
        // inner one x1 + 2 to x2 - 2. The line drawn afterwards recolors just the outer
        // rectangle's top edge with color 51's partner, color 50.
        g.drawRect(x1 + 1, y1 + 1, (x2 - x1) - 2, (y2 - y1) - 2);
        g.drawRect(x1 + 2, y1 + 2, (x2 - x1) - 4, (y2 - y1) - 4);
        g.setColor(getIntResource(50));
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
    }

    static public Image scaleImage(Image src, int newWidth, int newHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int srcBuf[] = new int[srcWidth * srcHeight];
        src.getRGB(srcBuf, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int dstBuf[] = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int offset = y * newWidth;
            // Nearest-neighbour sampling: destination row y reads source row y * srcHeight /
            // newHeight. Example: height 40 scaled to 20 reads row 10 for y = 5.
            int srcOffset = y * srcHeight / newHeight * srcWidth;
            // Columns use the same rule: source column x * srcWidth / newWidth.
            for (int x = 0; x < newWidth; x++)
                dstBuf[offset + x] = srcBuf[srcOffset + x * srcWidth
                        / newWidth];

        }

        // With processAlpha false the result is fully opaque. A zero width or height reaches
        // createRGBImage, which rejects it with IllegalArgumentException.
        return Image.createRGBImage(dstBuf, newWidth, newHeight, false);
    }

    public static boolean supportsFileConnection() {
        try {
            // Checks the FileConnection API version property. Any exception from the lookup, such
            // as a SecurityException, counts as unsupported.
            if (System.getProperty("microedition.io.file.FileConnection.version") == null)
                return false;
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    public static boolean supportsVideoCapture() {
        try {
            if (System.getProperty("microedition.media.version") == null)
                return false;
            // The media API property must exist, and supports.video.capture must equal "true"
            // exactly, in lower case.
            String videoCaptureSupported = System
                    .getProperty("supports.video.capture") == null ? ""
                    : System.getProperty("supports.video.capture");
            if ("true".equals(videoCaptureSupported))
                return true;
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Index of the separator before the field last returned. It is written only by calls with
     * useCache true, and -1 means the start of the message.
     */
    public static int splitCursor = -1;

    public static String splitField(String message, int field, char separator, boolean useCache) {
        int prev = -1;
        int current = 1;
        // With useCache the search resumes at splitCursor, which must hold the separator before
        // the previous field (field - 1) from a call on the same message and separator. Example:
        // "a,b,c" field 2 returns "b" and leaves the cursor at 1; field 3 with useCache then scans
        // from there and returns "c".
        if (useCache && field > 1) {
            prev = splitCursor;
            current = field - 1;
        }
        while (true) {
            if (useCache)
                splitCursor = prev;
            int next = message.indexOf(separator, prev + 1);
            if (field == current) {
                if (next != -1)
                    return message.substring(prev + 1, next);
                else
                    return message.substring(prev + 1, message.length());
            }
            // Fields are numbered from 1. Asking past the last separator returns null, and so does
            // any field below 1.
            if (next == -1)
                return null;
            current++;
            prev = next;
        }
    }

    public static String replaceAllText(String text, String oldText, String newText,
            boolean ignoreCase) {
        String outText = "";
        if (text == null || oldText == null || newText == null)
            return text;
        // When ignoreCase is true, both sides are lowered and matching ignores case. The cut
        // positions still apply to the original text, so the original case is kept around each
        // match.
        if (ignoreCase) {
            String oldTextLowerCase = oldText.toLowerCase();
            do {
                String textLowerCase = text.toLowerCase();
                int start = textLowerCase.indexOf(oldTextLowerCase);
                if (start == -1)
                    break;
                String left = text.substring(0, start);
                String right = text.substring(start
                        + oldTextLowerCase.length());
                outText = outText + left + newText;
                text = right;
            } while (true);
        }
        else {
            int start;
            do {
                if ((start = text.indexOf(oldText)) == -1)
                    break;
                String left = text.substring(0, start);
                String right = text
                        .substring(start + oldText.length());
                outText = outText + left + newText;
                text = right;
            } while (true);
        }
        outText = outText + text;
        return outText;
    }

    public static String replaceText(String text, String oldText, String newText) {
        return replaceAllText(text, oldText, newText, false);
    }

    public static int countQuotes(String text) {
        int quotes = 0;
        // Counts double-quote characters. A null text throws NullPointerException.
        for (int start = 0; (start = text.indexOf("\"", start)) != -1;) {
            quotes++;
            start++;
            if (start == text.length())
                break;
        }

        return quotes;
    }

    public static boolean isEmpty(String str) {
        // True for null or "".
        if (str == null || str.length() == 0)
            return true;
        return false;
    }

    public static boolean hasElements(Vector v) {
        // False for null or an empty Vector.
        if (v == null || v.size() <= 0)
            return false;
        return true;
    }

    public static Vector wrapText(String text, Font font, int lineMaxWidth,
            String breakChars, int firstLineIndent) {
        // Any exception, including the NullPointerException from a null text or font, ends
        // wrapping and returns the lines gathered so far.
        Vector lines = new Vector();
        String remain = text;
        int len = 1;
        int new_len = 0;
        try {
            while (!remain.equals("")) {
                // The first line is narrowed by firstLineIndent; later lines get the full
                // lineMaxWidth.
                int allowedLen = lines.size() == 0 ? lineMaxWidth
                        - firstLineIndent : lineMaxWidth;
                int newLine = remain.indexOf("\n");
                // A newline is used as the line end only when the text before it fits. Otherwise
                // the line is measured like text without one. A newline at index 0 gives an empty
                // line.
                if (newLine > 0 && font.stringWidth(remain.substring(0,
                        newLine)) > allowedLen)
                    newLine = -1;
                new_len = newLine;
                if (newLine == -1) {
                    if (len > remain.length())
                        new_len = remain.length();
                    else {
                        new_len = len;
                        // The search starts from the previous line's length and moves one
                        // character at a time, up when that prefix fits and down when it does not,
                        // until a prefix fits but one more character would not.
                        int adj = font.stringWidth(remain.substring(0,
                                new_len)) <= allowedLen ? 1 : -1;
                        if (new_len < remain.length()) {
                            do {
                                if (font.stringWidth(remain.substring(0,
                                        new_len)) <= allowedLen
                                        && font.stringWidth(remain.substring(
                                                0, new_len + 1)) > allowedLen)
                                    break;
                                new_len += adj;
                            } while (new_len != remain.length());
                        }
                    }
                    // With break characters, the cut moves back until the character just before it
                    // is a break character, which stays at the end of this line. Example: "ab cd"
                    // with breakChars " " and room for "ab c" yields "ab " and leaves "cd". If no
                    // break character is found, the width-based cut is kept.
                    if (!breakChars.equals("")) {
                        int last_len = new_len;
                        if (new_len < remain.length()) {
                            do {
                                if (breakChars.indexOf(remain
                                        .substring(new_len - 1, new_len)) != -1)
                                    break;
                            } while (--new_len != 0);
                            if (new_len == 0)
                                new_len = last_len;
                        }
                    }
                }
                // next line starts its search from the previous line's length
                len = new_len;
                lines.addElement(remain.substring(0, new_len));
                if (new_len == remain.length()) {
                    remain = "";
                    continue;
                }
                remain = remain.substring(new_len);
                // One newline at the start of the rest is dropped, so the newline that ended this
                // line is not carried into the next one.
                if (remain.substring(0, 1).equals("\n"))
                    remain = remain.substring(1);
            }
        }
        catch (Exception ex) {
        }
        return lines;
    }

    public static int parseColor(String colorStr) {
        // A null string gives white, and names are matched case-insensitively.
        if (colorStr == null)
            return 0xffffff;
        String colorStrLowerCase = colorStr.toLowerCase();
        if (colorStrLowerCase.equals("black"))
            return 0x000000;
        if (colorStrLowerCase.equals("blue"))
            return 0x0000ff;
        if (colorStrLowerCase.equals("cyan"))
            return 0x00ffff;
        if (colorStrLowerCase.equals("gray") || colorStrLowerCase.equals("grey"))
            return 0x808080;
        if (colorStrLowerCase.equals("green"))
            return 0x00ff00;
        if (colorStrLowerCase.equals("magenta"))
            return 0xff00ff;
        if (colorStrLowerCase.equals("red"))
            return 0xff0000;
        if (colorStrLowerCase.equals("white"))
            return 0xffffff;
        if (colorStrLowerCase.equals("yellow")) {
            return 0xffff00;
        }
        else {
            // One leading "#" or "0x" is removed when text follows it, and the rest is read as
            // hex: "#FF8000" gives 0xff8000. Text that is not hex throws NumberFormatException to
            // the caller.
            if (colorStrLowerCase.startsWith("#") && colorStrLowerCase.length() > 1)
                colorStrLowerCase = colorStrLowerCase.substring(1);
            if (colorStrLowerCase.startsWith("0x") && colorStrLowerCase.length() > 2)
                colorStrLowerCase = colorStrLowerCase.substring(2);
            return Integer.parseInt(colorStrLowerCase, 16);
        }
    }

    public static String resolveUrl(String url, String baseUrl) {
        // Anything starting with "http", including https, is returned unchanged.
        if (url.startsWith("http"))
            return url;
        if (url.startsWith("/"))
            return baseUrl + url.substring(1, url.length());
        else
            return baseUrl + url;
    }

    public static String baseUrlOf(String url) {
        boolean https = false;
        if (url == null)
            return "";
        if (url.startsWith("http://"))
            url = url.substring(7);
        else if (url.startsWith("https://")) {
            url = url.substring(8);
            https = true;
        }
        if (url.length() == 0)
            return "";
        String validUrl = "";
        int slash = url.lastIndexOf('/');
        if (slash != -1)
            validUrl = url.substring(0, slash + 1);
        else
            validUrl = url + "/";
        if (https)
            return "https://" + validUrl;
        else
            return "http://" + validUrl;
    }

    public static int getIntResource(int key) {
        // Missing keys read as 0. The key is cast to short, so keys above 32767 wrap around.
        if (Roshan.resources.find((short) key) != null)
            return Roshan.resources.getInt((short) key);
        else
            return 0;
    }

    /**
     * Decoded images held between calls: sheetImage is filled by drawSpriteCell, and the others by
     * getCachedImage for ids 74, 126, 130, 131, 132 and 133.
     */
    public static Image sheetImage = null;
    public static Image busyImage = null;
    public static Image frameImage = null;
    public static Image decoImage = null;
    public static Image avatarImage = null;
    public static Image tileImage = null;
    public static Image barImage = null;

    /**
     * Each field is reset, so the next access decodes its resource again.
     */
    public static void clearImageCache() {
        sheetImage = null;
        busyImage = null;
        frameImage = null;
        decoImage = null;
        avatarImage = null;
        tileImage = null;
        barImage = null;
    }

    public static Image getCachedImage(int id) {
        // A missing resource returns null without touching the cache.
        if (Roshan.resources.find((short) id) != null) {
            switch (id) {
            case 74:
                if (decoImage != null)
                    return decoImage;
                break;

            case 126:
                if (frameImage != null)
                    return frameImage;
                break;

            case 130:
                if (tileImage != null)
                    return tileImage;
                break;

            case 131:
                if (busyImage != null)
                    return busyImage;
                break;

            case 132:
                if (avatarImage != null)
                    return avatarImage;
                break;

            case 133:
                if (barImage != null)
                    return barImage;
                break;
            }
            // Reached for cached ids with no stored image and for every other id, which is decoded
            // again on each call.
            byte data[] = Roshan.resources.getBytes((short) id);
            Image img = null;
            try {
                // Any decoding exception is swallowed and leaves img null. The null is then
                // stored, so the next call for that id tries decoding again.
                img = Image.createImage(data, 0, data.length);
            }
            catch (Exception exception) {
            }
            switch (id) {
            case 74:
                decoImage = img;
                return img;

            case 126:
                frameImage = img;
                return img;

            case 130:
                tileImage = img;
                return img;

            case 131:
                busyImage = img;
                return img;

            case 132:
                avatarImage = img;
                return img;

            case 133:
                barImage = img;
                return img;
            }
            return img;
        }
        else {
            return null;
        }
    }

    public static String getStringResource(int key) {
        // Returns null when the string table is not loaded.
        String stringValue = null;
        if (Roshan.strings != null)
            stringValue = Roshan.strings.getString((short) key);
        return stringValue;
    }

    public static int cachedIndexB = -1;
    public static int cachedIndexC = -1;
}
