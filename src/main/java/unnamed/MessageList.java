/*
 * Lays out chat-style messages, each a relative time label followed by wrapped text and links,
 * into positioned segments. It keeps the messages in a scrolling window with a selected message
 * and link, and paints that window with avatar thumbnails. addMessage wraps the text and inserts
 * it by timestamp; computeLastVisible or computeFirstVisible then recompute the window bounds, and
 * the navigation methods call them while holding the messages vector's lock. paint relabels
 * messages when the labels are older than a minute, draws segments by kind and notifies this
 * thread after an avatar misses the cache; run then waits 100 ms and asks the parent canvas to
 * refresh. Avatars sit in a 15-entry cache ordered by recency.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.ChoiceField;
import com.quavovia.Roshan.UiDrawing;

/**
 * Messages are kept newest first in messages. firstIndex to lastIndex is the visible window, and
 * scrollOffset is the number of pixels of the first visible message hidden above the top. The
 * thread only repaints after paint signals a fresh thumbnail load.
 */
public class MessageList extends Thread {

    private AppCanvas parent;

    /**
     * Each element is a Message whose segments, links, height and timeLabel are filled by
     * addMessage.
     */
    private Vector messages = new Vector();
    /**
     * Stays at -1 until the first message arrives; addMessage then sets both window bounds to 0.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;
    private int scrollOffset;
    /**
     * Index into messages of the highlighted message, or -1 for none; selectedLink indexes that
     * message's links.
     */
    public int selectedIndex;
    private int selectedLink;
    /**
     * String resources read once when the class loads.
     */
    static String minuteLabel = UiDrawing.getStringResource(188);
    static String hourLabel = UiDrawing.getStringResource(142);
    static String dayBeforeLabel = UiDrawing.getStringResource(337);
    static String daysLabel = UiDrawing.getStringResource(89);
    /**
     * Static layout metrics, set again by each constructor call, so they must be set before
     * addMessage lays anything out.
     */
    private static int lineSpacing;
    private static int maxLineWidth;
    private static int indent;

    /**
     * Content area inside a 2-pixel frame on each side, below the header.
     */
    public static int viewWidth = AppCanvas.screenWidth - 4;
    public static int viewHeight = AppCanvas.screenHeight - AppCanvas.headerHeight - 4;

    public static final Font font = AppCanvas.screenGraphics.getFont();
    public static final Font linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    /**
     * Time of the last label refresh; isStale reports true once more than 60000 ms have passed.
     */
    private long lastUpdate = System.currentTimeMillis();

    /**
     * Avatar images keyed by path; imageCacheKeys lists the same paths in recency order for
     * eviction.
     */
    public Hashtable imageCache = null;
    public Vector imageCacheKeys = null;

    public MessageList(AppCanvas parent) {
        this.parent = parent;
        selectedIndex = -1;
        selectedLink = 0;
        scrollOffset = 0;
        // With a font height of 12, an avatarSize of 32 and a viewWidth of 172, lineSpacing is 18,
        // maxLineWidth is 128 and indent is 42.
        lineSpacing = AppCanvas.fontHeight + 6;
        maxLineWidth = viewWidth - 12 - AppCanvas.avatarSize;
        indent = 10 + AppCanvas.avatarSize;
        messages = new Vector();
        imageCache = new Hashtable();
        imageCacheKeys = new Vector();
    }

    /**
     * Turns an age in seconds into an absolute millisecond time; an age of 90 gives the current
     * time minus 90000.
     */
    public static long elapsedTime(int seconds) {
        return System.currentTimeMillis() - seconds * 1000;
    }

    /**
     * Picks a label by age bracket: under a minute, minutes, hours, the day-before label for 24 to
     * 48 hours, or days. An age of 7200 falls in the hour bracket with amount 2, which is
     * substituted into resource 142; 200000 falls in the days bracket with amount 2.
     */
    public String createTimestamp(long timestamp) {
        int period = 0;
        int amount = 0;
        int age = (int) (System.currentTimeMillis() - timestamp) / 1000;

        // A zero or negative age keeps period 0 and so reads as under one minute.
        if (age > 0) {
            if (age < 60) {
                period = 0;
                amount = 1;

            } else if (age < 60 * 60) {
                period = 1;
                amount = age / 60;

            } else if (age < 60 * 60 * 24) {
                period = 2;
                amount = age / 3600;

            } else if (age < 60 * 60 * 24 * 2) {
                period = 3;
                amount = age / 86400;

            } else {
                period = 4;
                amount = age / 86400;
            }
        }

        if (period == 0) {
            return UiDrawing.replacePlaceholder(UiDrawing.getStringResource(188), "< 1");

        } else if (period == 1) {
            return UiDrawing.replacePlaceholder(UiDrawing.getStringResource(188), "" + amount);

        } else if (period == 2) {
            return UiDrawing.replacePlaceholder(UiDrawing.getStringResource(142), "" + amount);

        } else if (period == 3) {
            return dayBeforeLabel;

        } else if (period == 4) {
            return UiDrawing.replacePlaceholder(UiDrawing.getStringResource(89), "" + amount);

        } else {
            return "-";
        }
    }

    private boolean isStale() {
        if ((System.currentTimeMillis() - lastUpdate) > 60000L) return true;
        return false;
    }

    /**
     * Compares only lengths against the label captured before a refresh: a label of the same
     * length but different text counts as unchanged. paint uses the result to decide whether to
     * re-wrap.
     */
    private boolean hasTextChanged(String reference) {
        if (messages.size() > 0) {
            String current = ((Message) messages.elementAt(firstIndex)).timeLabel;
            if (reference.length() != current.length()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Re-wraps every message from its existing segments. A segment wider than what remains of the
     * line moves to the next line at the indent; otherwise it follows on the same line after a
     * space.
     */
    private void recalculateLayout() {
        for (int i = 0; i < messages.size(); i++) {
            Vector segments = ((Message) messages.elementAt(i)).segments;
            int offset = 0;
            for (int j = 0; j < segments.size(); j++) {
                Segment segment = (Segment) segments.elementAt(j);
                // With maxLineWidth 128 and offset 100, a 40-pixel segment exceeds the 28 left, so
                // it starts a new line.
                if (font.stringWidth(segment.text) > (maxLineWidth - offset)) {
                    offset = 0;
                    segment.x = indent + font.stringWidth(" ");
                    segment.y = ((Segment) segments.elementAt(j - 1)).y + lineSpacing;
                } else {
                    segment.x = indent + offset + font.stringWidth(" ");
                    if (j > 0) segment.y = ((Segment) segments.elementAt(j - 1)).y;
                }
                // The running offset counts the segment plus one trailing space.
                offset += font.stringWidth(segment.text + " ");
            }
            // Height spans the first to the last segment's y, plus one line and 8 pixels, but is
            // never below 8 plus the avatar size.
            int height = ((Segment) segments.elementAt(segments.size() - 1)).y - ((Segment) segments.elementAt(0)).y;
            if ((8 + height + lineSpacing) > (8 + AppCanvas.avatarSize)) {
                ((Message) messages.elementAt(i)).height = 8 + height + lineSpacing;
            } else {
                ((Message) messages.elementAt(i)).height = 8 + AppCanvas.avatarSize;
            }
        }
    }

    // Wraps the text into positioned segments and inserts the message ordered by timestamp.
    public void addMessage(int age, byte type, String sender, String text) {
        int offset = 0;
        int position = 0;
        int inLink = 0;
        String href = null;
        int width = 0;

        Message message = new Message(sender, age, type);
        // The age argument is in seconds.
        message.timestamp = elapsedTime(age);
        Vector links = new Vector();
        Link link = null;

        // These are offsets within the message: text starts right of the avatar, 4 pixels below
        // the message top.
        int cursorX = indent;
        int cursorY = 4;

        // width already used on the current line
        int lineWidth = 0;
        // Tags and text runs come back as separate parts: parts starting with "<a" open a link,
        // "</a>" closes it, and anything else is text.
        Vector parts = ChoiceField.parseParts(text);
        Segment segment = null;
        Vector segments = new Vector();

        String stamp = createTimestamp(message.timestamp) + ":";
        message.timeLabel = stamp;

        // Segment kind 3 is the time label; paint draws kind 1 as plain text, 2 as link text and 3
        // in the label colour.
        segment = new Segment(3, stamp);
        segment.y = cursorY;
        segment.x = cursorX;

        segments.addElement(segment);
        lineWidth = font.stringWidth(stamp);
        cursorX += lineWidth;

        // Words gathered for the current line that have not yet been emitted as a segment.
        String pending = "";

        for (int i = 0; i < parts.size(); i++) {
            String item = parts.elementAt(i).toString();
            if (item.startsWith("<a")) {
                inLink = 1;
                segment = new Segment(2, null);
                Vector attributes = PageView.parseAttributes(item);
                for (int j = 0; j < attributes.size(); j++) {
                    String attribute = (String) attributes.elementAt(j);
                    if (attribute.toLowerCase().startsWith("href=")) {
                        // Drops the six characters of href= and its opening quote, plus the
                        // closing quote, so href="a/b" yields a/b.
                        href = attribute.substring(6, attribute.length() - 1);
                    }
                }
                // The link starts at the index of the next segment to be added; last is set when
                // the closing tag arrives.
                link = new Link(segments.size(), segments.size());
                link.url = href;

            } else if (item.equals("</a>")) {
                // A closing tag without an opening one ends no link.
                if (link != null) {
                    link.last = segments.size() - 1;
                    links.addElement(link);
                }
                link = null;
                href = null;
                inLink = 0;

            } else {
                String line = item.trim();
                Vector frags = new Vector();
                offset = 0;

                // Splits the trimmed run at each space; the text after the last space is taken
                // when indexOf returns -1. For "ab cd" this yields ab, then cd.
                while (((position = line.indexOf(" ", offset)) > 0) || (position == -1)) {
                    if (position > 0) {
                        frags.addElement(line.substring(offset, position));
                    } else if (position == -1) {
                        frags.addElement(line.substring(offset, line.length()));
                        break;
                    }
                    position = position + 1;
                    offset = position;
                }

                // Counts how many characters of an over-long word fit on the current line.
                int cut = 0;

                for (int j = 0; j < frags.size(); j++) {
                    width = font.stringWidth(frags.elementAt(j).toString());

                    // The fragment joins the pending text when it fits after one space in what
                    // remains of the line. lineWidth then grows by the fragment plus two space
                    // widths.
                    if ((lineWidth > 0) && ((width + font.stringWidth(" ")) <= (maxLineWidth - lineWidth))) {

                        if (cursorX == (lineWidth + indent)) {
                            pending = pending.concat(frags.elementAt(j).toString());
                        } else {
                            pending = pending.concat(" " + frags.elementAt(j).toString());
                        }
                        lineWidth += font.stringWidth(" ") + width + font.stringWidth(" ");
                        cursorX += font.stringWidth(" ");

                    } else if ((lineWidth == 0) && (font.stringWidth(frags.elementAt(j).toString()) <= maxLineWidth)) {
                        pending = frags.elementAt(j).toString();
                        lineWidth += width;

                    } else if (font.stringWidth(frags.elementAt(j).toString()) > maxLineWidth) {
                        // a single word wider than a line is split over several lines
                        String longWord = frags.elementAt(j).toString();
                        int textWidth;

                        // Each pass fills the current line with as many characters as fit, after
                        // the pending words if the line already has text. It emits them and moves
                        // to a fresh line, repeating while the rest is still wider than a line;
                        // the remainder becomes pending.
                        do {
                            cut = 0;
                            textWidth = font.stringWidth(pending);

                            while (longWord.length() >= (cut + 1)) {

                                if ((lineWidth > 0) && ((textWidth + font.stringWidth(" " + longWord.substring(0, cut + 1))) <= (maxLineWidth - lineWidth))) {
                                    cut++;

                                } else if ((lineWidth == 0) && (font.stringWidth(longWord.substring(0, cut + 1)) <= maxLineWidth)) {
                                    cut++;
                                } else {
                                    break;
                                }
                            }

                            if (lineWidth > 0) {
                                cursorX += font.stringWidth(" ");
                                segment = new Segment(inLink == 1 ? 2 : 1, pending + " " + longWord.substring(0, cut));
                            } else {
                                segment = new Segment(inLink == 1 ? 2 : 1, longWord.substring(0, cut));
                            }

                            segment.x = cursorX;
                            segment.y = cursorY;

                            segments.addElement(segment);
                            pending = "";
                            longWord = longWord.substring(cut, longWord.length());
                            cursorX = indent;
                            lineWidth = 0;
                            cursorY = cursorY + lineSpacing;

                            textWidth = font.stringWidth(longWord);

                        } while (textWidth > (maxLineWidth - lineWidth));

                        pending = longWord;

                    } else {

                        // A word that does not fit ends the line: the pending words are emitted as
                        // a segment, except for the first word of a run, and the word starts the
                        // next line.
                        if (j != 0) {
                            segment = new Segment(inLink == 1 ? 2 : 1, pending);
                            segment.x = cursorX;
                            segment.y = cursorY;
                            segments.addElement(segment);
                        }

                        pending = frags.elementAt(j).toString();
                        cursorY = cursorY + lineSpacing;
                        cursorX = indent;
                        lineWidth = font.stringWidth(pending);
                    }

                    // The last word of a text run is always emitted, so a link closing right after
                    // it gets its segment. cursorX then points past it so the next run continues
                    // the same line.
                    if (pending != null) {
                        if (pending.length() > 0) {
                            if (j == (frags.size() - 1)) {
                                segment = new Segment(inLink == 1 ? 2 : 1, pending);
                                segment.x = cursorX;
                                segment.y = cursorY;
                                segments.addElement(segment);
                                cursorX = indent + lineWidth;
                                pending = "";
                            }
                        }
                    }
                }
            }
        }

        message.segments = segments;
        message.links = links;

        // Height covers the last line plus 4 pixels, but is never less than the avatar plus 8.
        if ((cursorY + lineSpacing + 8) > (8 + AppCanvas.avatarSize)) {
            message.height = cursorY + lineSpacing + 4;
        } else {
            message.height = 8 + AppCanvas.avatarSize;
        }

        // Inserts before the first stored message that is older, keeping the list newest first; if
        // none is older, the message goes to the end.
        if (messages.size() != 0) {

            for (int i = 0; i < messages.size(); i++) {

                if (message.timestamp > ((Message) messages.elementAt(i)).timestamp) {

                    // A message newer than the first visible one shifts the selection, if any, down
                    // by one.
                    if (message.timestamp > ((Message) messages.elementAt(firstIndex)).timestamp) {
                        messages.insertElementAt(message, i);
                        if (selectedIndex != -1) {
                            selectedIndex++;
                        }
                        int height = message.height;

                        // When the hidden part of the top message is at least the new height, that
                        // much less stays hidden; 50 with a 30-pixel message becomes 20.
                        if (scrollOffset >= height) {
                            scrollOffset = scrollOffset - height;
                            break;

                        } else {
                            int value = height - scrollOffset;
                            scrollOffset = message.height - value;
                            break;
                        }

                    } else {
                        messages.insertElementAt(message, i);
                        break;
                    }

                } else {

                    if (i == (messages.size() - 1)) {
                        messages.addElement(message);
                        break;
                    }
                }
            }

        } else {
            // The first message opens the window at index 0 with nothing hidden.
            messages.addElement(message);
            scrollOffset = 0;
            firstIndex = 0;
            lastIndex = 0;
        }

        // Recomputes lastIndex for the new heights from the unchanged firstIndex and scrollOffset.
        computeLastVisible();

        if (isStale()) {
            refreshTimestamps();
        }

        // Falls back to 10 when the canvas sets no positive maximum.
        int capacity = (AppCanvas.maxMessages > 0) ? AppCanvas.maxMessages : 10;

        if (messages.size() > capacity) {

            // When the oldest message is selected, the selection moves to the one above it before
            // trimming.
            if (selectedIndex == (messages.size() - 1)) {
                selectedIndex--;
                selectedLink = 0;
            }

            // If the oldest message is the last visible one, the window is re-anchored to end at
            // the selection instead of dropping a message; otherwise the oldest message is
            // removed.
            if (lastIndex == (messages.size() - 1)) {
                lastIndex = selectedIndex;
                computeFirstVisible();
            } else {
                messages.removeElementAt(messages.size() - 1);
            }
        }
    }

    /**
     * Walks down from firstIndex adding heights. The first message whose bottom, less the hidden
     * part, reaches viewHeight becomes lastIndex; otherwise the final message does. With
     * viewHeight 200, no offset and heights of 80, the third message reaches 240 and becomes
     * lastIndex.
     */
    private void computeLastVisible() {
        int count = 0;

        for (int i = firstIndex; i < messages.size(); i++) {

            if (((((Message) messages.elementAt(i)).height - scrollOffset) + count) >= viewHeight) {

                lastIndex = i;
                break;

            } else {
                count += ((Message) messages.elementAt(i)).height;
                if (i == (messages.size() - 1)) {
                    lastIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Walks up from lastIndex so that message's bottom meets the view bottom. The message where
     * the total reaches viewHeight becomes firstIndex, and the excess becomes scrollOffset.
     * Heights of 80 with viewHeight 200 give a firstIndex two above lastIndex and a scrollOffset
     * of 40. If index 0 is reached first, the window starts there unscrolled.
     */
    private void computeFirstVisible() {
        int count = 0;

        for (int i = lastIndex; i >= 0; i--) {

            if ((((Message) messages.elementAt(i)).height + count) >= viewHeight) {

                scrollOffset = (((Message) messages.elementAt(i)).height + count) - viewHeight;
                firstIndex = i;
                break;

            } else {

                count += ((Message) messages.elementAt(i)).height;

                if (i == 0) {
                    scrollOffset = 0;
                    firstIndex = i;
                    break;
                }
            }
        }
    }

    // Updates the relative time labels and re-positions the segments on the first line.
    private void refreshTimestamps() {
        Message message = null;
        String stamp = null;
        Vector segments = null;

        for (int i = 0; i < messages.size(); i++) {

            message = (Message) messages.elementAt(i);
            segments = message.segments;
            // Only messages whose label text changed are laid out again.
            stamp = createTimestamp(message.timestamp) + ":";

            if (!stamp.equals(message.timeLabel)) {
                // Totals the new label, a space and the following segments up to the first whose y
                // is not 0.
                int width = font.stringWidth(stamp) + font.stringWidth(" ");
                message.timeLabel = stamp;
                ((Segment) segments.elementAt(0)).text = message.timeLabel;

                for (int j = 1; j < segments.size(); j++) {
                    Segment segment = (Segment) segments.elementAt(j);
                    if (segment.y != 0) break;
                    width += font.stringWidth(segment.text);
                }

                int xOffset = indent;
                int yOffset = 0;

                // When that line overflows, segments that no longer fit move by maxLineWidth onto
                // successive lines and the height becomes the last yOffset. Otherwise the first
                // line's segments are re-spaced left to right from the indent.
                if (width > maxLineWidth) {
                    int offset = 0;

                    for (int j = 1; j < segments.size(); j++) {
                        Segment segment = (Segment) segments.elementAt(j);
                        if ((font.stringWidth(segment.text) + offset) > maxLineWidth) {
                            offset = font.stringWidth(segment.text);
                            xOffset = indent + offset;
                            yOffset += lineSpacing;
                            segment.x += maxLineWidth;
                            segment.y = yOffset;
                        } else {
                            offset += font.stringWidth(segment.text);
                        }
                    }
                    message.height = yOffset;
                } else {

                    for (int j = 0; j < segments.size(); j++) {
                        Segment segment = (Segment) segments.elementAt(j);
                        // the first line is laid out at y 4
                        if (segment.y == 4) {
                            segment.x = xOffset;
                            xOffset += font.stringWidth(segment.text) + font.stringWidth(" ");
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // Heights may have changed, so the window end is recomputed before the refresh time is
        // stamped.
        computeLastVisible();
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Messages strictly inside the window count as visible. The first one counts only with nothing
     * hidden above it. The last one counts only when the window's total height less scrollOffset
     * fits in contentHeight minus 4. Indices outside the window, and -1, give false.
     */
    private boolean isItemVisible(int index) {
        int total = 0;

        if (messages.size() > 0) {

            if (index == -1) {
                return false;
            }

            if (index > firstIndex && index < lastIndex) {
                return true;

            } else if (index == firstIndex && scrollOffset == 0) {
                return true;

            } else if (index == lastIndex) {
                total = -scrollOffset;

                for (int i = firstIndex; i <= lastIndex; i++) {
                    total += ((Message) messages.elementAt(i)).height;
                }

                if (total > (AppCanvas.contentHeight - 4)) {
                    return false;

                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Selects the final message and scrolls so its bottom meets the view bottom; the canvas
     * refresh happens after the lock is released.
     */
    public void scrollToEnd() {

        if (messages.size() > 0) {
            synchronized (messages) {
                lastIndex = messages.size() - 1;
                selectedIndex = lastIndex;
                selectedLink = 0;
                computeFirstVisible();
            }
            parent.refresh(Integer.MAX_VALUE);
        }
    }

    /**
     * Selects message 0 and shows it from its top.
     */
    public void scrollToStart() {

        if (messages.size() > 0) {

            synchronized (messages) {
                selectedIndex = 0;
                firstIndex = 0;
                selectedLink = 0;
                scrollOffset = 0;
                computeLastVisible();
            }

            parent.refresh(Integer.MAX_VALUE);
        }
    }

    /**
     * The first press moves the selection to the last visible message. Pressing again while it is
     * selected pages down: that message becomes the top of the window, and the new last visible
     * one is selected and aligned to the bottom.
     */
    public void jumpToSelection() {

        if (messages.size() > 0) {

            synchronized (messages) {

                if (selectedIndex != lastIndex) {
                    selectedIndex = lastIndex;
                    computeFirstVisible();

                } else {
                    firstIndex = lastIndex;
                    computeLastVisible();
                    selectedIndex = lastIndex;
                    computeFirstVisible();
                }

                selectedLink = 0;
            }

            parent.refresh(Integer.MAX_VALUE);
        }
    }

    /**
     * Counterpart of jumpToSelection toward the start: it selects the first visible message and
     * shows it from its top. Pressing again while it is selected pages up by making it the last
     * visible message and selecting the new first one. At index 0 with the selection already
     * there, it returns without refreshing.
     */
    public void selectFirstVisible() {

        if (messages.size() > 0) {

            synchronized (messages) {

                if (firstIndex == 0) {

                    if (selectedIndex == 0) return;

                    selectedIndex = firstIndex;
                    scrollOffset = 0;
                    computeLastVisible();

                } else if (selectedIndex != firstIndex) {
                    scrollOffset = 0;
                    selectedIndex = firstIndex;
                    computeLastVisible();

                } else {
                    lastIndex = firstIndex;
                    computeFirstVisible();
                    scrollOffset = 0;
                    selectedIndex = firstIndex;
                    computeLastVisible();
                }

                selectedLink = 0;
            }

            parent.refresh(Integer.MAX_VALUE);
        }
    }

    /**
     * Steps to the next link within the selected message, then to the next message, scrolling so a
     * newly hidden selection becomes the last visible message. A selection scrolled out of view is
     * brought back first without moving it. Returns false only with no messages or at the final
     * link of the final message.
     */
    public boolean selectNext() {

        if (messages.size() > 0) {

            synchronized (messages) {

                if (selectedIndex == -1) {
                    scrollOffset = 0;
                    firstIndex = 0;
                    selectedIndex = 0;
                    selectedLink = 0;
                    computeLastVisible();
                    return true;
                }

                if (isItemVisible(selectedIndex)) {

                    // For a message without links the bound is -1, so such a message is left in
                    // one press.
                    if (selectedLink < (((Message) messages.elementAt(selectedIndex)).links.size() - 1)) {
                        selectedLink++;
                        return true;

                    } else {

                        if (selectedIndex == (messages.size() - 1)) {
                            return false;
                        }

                        selectedIndex++;
                        selectedLink = 0;

                        if (!isItemVisible(selectedIndex)) {
                            lastIndex = selectedIndex;
                            computeFirstVisible();
                        }

                        return true;
                    }
                } else {
                    lastIndex = selectedIndex;
                    computeFirstVisible();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Steps back through links, then to the previous message with its last link selected, showing
     * that message from its top when it was hidden. Returns false with no messages, with no
     * selection, or at the first link of message 0.
     */
    public boolean selectPrevious() {

        if (messages.size() > 0) {

            synchronized (messages) {

                if (selectedIndex == -1) {
                    return false;
                }

                if (isItemVisible(selectedIndex)) {

                    if (selectedLink > 0) {
                        selectedLink--;
                        return true;

                    } else {

                        if (selectedIndex == 0) {
                            return false;
                        }

                        selectedIndex--;
                        // Sets -1 for a message without links; paint checks for links before it
                        // indexes them.
                        selectedLink = (((Message) messages.elementAt(selectedIndex)).links.size() - 1);

                        if (!isItemVisible(selectedIndex)) {
                            firstIndex = selectedIndex;
                            scrollOffset = 0;
                            computeLastVisible();
                        }

                        return true;
                    }

                } else {
                    lastIndex = selectedIndex;
                    computeFirstVisible();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Expects a selected message that has a link at selectedLink, and reads the URL under the
     * messages lock.
     */
    public String getSelectedLink() {
        String link = null;

        synchronized (messages) {
            Link selection = (Link) ((Message) messages.elementAt(selectedIndex)).links.elementAt(selectedLink);
            link = selection.url;
        }

        return link;
    }

    /**
     * Draws from firstIndex to lastIndex, starting scrollOffset pixels above the content top so
     * the hidden part of the first message falls outside the clip.
     */
    public void paint(Graphics g) {
        int height = 0;
        int x = 0;
        int y = 0;
        int offY = 0;
        // set once a thumbnail was freshly loaded; wakes the thread for a repaint
        boolean lazyload = false;

        synchronized (messages) {

            // Labels are refreshed at most once a minute during painting; if the first visible
            // label changed length, every message is re-wrapped.
            if (isStale() && firstIndex >= 0) {
                String reference = ((Message) messages.elementAt(firstIndex)).timeLabel;
                refreshTimestamps();
                if (hasTextChanged(reference)) recalculateLayout();
            }

            UiDrawing.drawFrame(g, x, AppCanvas.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.contentHeight);

            x = 2;
            y = AppCanvas.headerHeight + 2;
            offY = y - scrollOffset;
            g.setClip(x, y, AppCanvas.screenWidth - 4, AppCanvas.contentHeight - 4);

            Vector segments = null;
            Segment segment = null;
            Message message = null;

            if (messages.size() > 0) {

                for (int i = firstIndex; i <= lastIndex; i++) {

                    message = (Message) messages.elementAt(i);
                    segments = message.segments;

                    // Once one thumbnail has missed the cache, later messages skip their avatar
                    // for this frame.
                    if (lazyload == false) {
                        lazyload = drawThumbnail(g, message.sender, x + 4, offY + 4);
                    }

                    for (int j = 0; j < segments.size(); j++) {
                        segment = (Segment) segments.elementAt(j);

                        switch (segment.kind) {
                            case 1:
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                g.setColor(UiDrawing.getIntResource(108));
                                g.drawString(segment.text, segment.x, offY + segment.y, 20);
                                break;

                            case 3:
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                g.setColor(UiDrawing.getIntResource(107));
                                g.drawString(segment.text, segment.x, offY + segment.y, 20);
                                break;

                            case 2:
                                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                                g.setColor(UiDrawing.getIntResource(109));

                                // link text of a message without links has no selection
                                if (i == selectedIndex && message.links.size() > 0) {
                                    Link selection = (Link) message.links.elementAt(selectedLink);

                                    // Segments from the link's first to last index get a filled
                                    // background in the selection colour and are drawn in the
                                    // highlight text colour.
                                    if (j >= selection.first && j <= selection.last) {
                                        g.setColor(UiDrawing.getIntResource(111));
                                        g.fillRect(segment.x, offY + segment.y, font.stringWidth(segment.text), lineSpacing);
                                        g.setColor(UiDrawing.getIntResource(110));
                                    }
                                }

                                g.drawString(segment.text, segment.x, offY + segment.y, 20);
                                break;
                        }
                    }

                    // height sums the drawn messages for the scroll-down test below. offY advances
                    // to the next message top, where a dotted separator and two short side ticks
                    // are drawn.
                    height += message.height;
                    offY += message.height;

                    g.setStrokeStyle(Graphics.DOTTED);
                    g.setColor(UiDrawing.getIntResource(125));
                    g.drawLine(x, offY - 1, AppCanvas.screenWidth - 4, offY - 1);

                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(UiDrawing.getIntResource(124));
                    g.drawLine(x, offY - 2, x, offY);
                    g.drawLine(AppCanvas.screenWidth - 2 - 1, offY - 2, AppCanvas.screenWidth - 2 - 1, offY);
                }

                // The up arrow shows whenever anything lies above the view: an earlier message or
                // a hidden part of the first one.
                if (firstIndex != 0 || ((firstIndex == 0) && (scrollOffset != 0))) {
                    UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth - 2 - 12, AppCanvas.headerHeight + 2);
                }

                // The down arrow shows when later messages exist or when the last one extends past
                // the view bottom.
                if (lastIndex < (messages.size() - 1) || ((lastIndex == (messages.size() - 1)) && ((height - scrollOffset) > viewHeight))) {
                    UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - 2 - 12, AppCanvas.screenHeight - 2 - 12);
                }

            } else {
                // With no messages, a single resource string is drawn instead.
                g.setColor(UiDrawing.getIntResource(48));
                g.drawString(UiDrawing.getStringResource(211), 4, AppCanvas.headerHeight + 2 - scrollOffset, 20);
            }

            UiDrawing.drawCornerDots(g, 0, AppCanvas.headerHeight, x, AppCanvas.screenWidth, AppCanvas.contentHeight);

            // Wakes run so the next frame draws the avatars skipped in this one.
            if (lazyload) {
                synchronized (this) {
                    try {
                        this.notify();
                    } catch (Exception e) { }
                }
            }
        }
    }

    /**
     * Returns true on every cache miss, whether or not loadImage produced an image. A found image
     * is cached and drawn at the avatar position; a missing one is requested from the parent. With
     * no sender, or with avatars disabled, image resource 132 is centred in the avatar square
     * instead.
     */
    public boolean drawThumbnail(Graphics g, String addr, int x, int y) {
        Image icon = null;
        boolean fetched = false;

        if (addr != null && parent.settings.avatarsEnabled) {
            String imageAddr = AppCanvas.avatarPath(addr);

            if (imageCache.containsKey(imageAddr) == false) {
                icon = AppCanvas.loadImage(imageAddr, true);
                fetched = true;
            } else {
                icon = (Image) imageCache.get(imageAddr);
            }

            if (icon != null) {
                // Cache hits also pass through here, so their key moves to the most recent end.
                cacheImage(imageAddr, icon, fetched);
                g.drawImage(icon, x, y, 20);
            } else {
                parent.requestImage(addr, -1, false);
            }

        } else {
            icon = UiDrawing.getCachedImage(132);
            g.drawImage(icon, x + AppCanvas.avatarSize / 2 - icon.getWidth() / 2, y + AppCanvas.avatarSize / 2 - icon.getHeight() / 2, 20);
        }

        return fetched;
    }

    // Keeps at most 15 images; the least recently used key is at the front.
    public void cacheImage(String imageAddr, Image icon, boolean freshLoad) {

        // A hit moves its key to the end; a key that is not present is left alone.
        if (freshLoad == false) {
            for (int i = 0; i < imageCacheKeys.size(); i++) {
                if (imageCacheKeys.elementAt(i).toString().equals(imageAddr)) {
                    imageCacheKeys.removeElementAt(i);
                    imageCacheKeys.addElement(imageAddr);
                    break;
                }
            }

        } else {
            // A fresh load at 15 keys evicts the front key, the least recently used, from both
            // structures.
            if (imageCacheKeys.size() >= 15) {
                imageCache.remove(imageCacheKeys.elementAt(0).toString());
                imageCacheKeys.removeElementAt(0);
            }

            imageCache.put(imageAddr, icon);
            imageCacheKeys.addElement(imageAddr);
        }
    }

    /**
     * Waits on this object's monitor until paint notifies it, then sleeps 100 ms and requests a
     * repaint. Exceptions, including interruption, are ignored and the loop continues.
     */
    public void run() {
        while (true) {
            try {

                synchronized (this) {
                    this.wait();
                }

                Thread.sleep(100L);
                parent.refresh(Integer.MAX_VALUE);

            } catch (Exception e) { }
        }

    }
}
