package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.GatewayClient;
import com.quavovia.Roshan.TextScrollTask;
import com.quavovia.Roshan.UiDrawing;

/**
 * This code handles list navigation as well as
 * drawing the list of groups and contacts
 * 
 */
public class RosterList extends Thread
{


    private AppCanvas canvas;         // AppCanvas to draw on
    public static int rowHeight;       // Height of general row
    public static int headerHeight;    // Height of account header
    public static int footerHeight;    // Height of balance footer
    public static int addRowHeight;    // Height of add row
    public static int selectedHeight;  // Height of selected row
    private static int totalHeight;    // Total height of account, add and balance rows

    /**
     * Pixels the top visible item is pushed above the view; layoutFromBottom sets it when it
     * anchors the bottom item.
     */
    private static int scrollOffset = 0;       // Pixels scrolled for current item
    public static int scrollSpeed = 10;
    /**
     * Static initializers run once, so viewWidth keeps the screen size it had when the class
     * loaded; AppCanvas.layoutSizes sets viewHeight again when the lines under the list change.
     */
    public static int viewHeight = AppCanvas.contentHeight - 4;       // Available viewport height
    public static int viewWidth = AppCanvas.screenWidth - 4;

    public static int lastIndex = 0;      // Last visible item
    public static int firstVisible = 0;   // First visible item in viewport

    private static int selected;      // Index of selected item
    /**
     * Groups (kind 0) are each followed by their amount child contacts (kind 1); ungrouped
     * contacts sit before the first group.
     */
    private static Vector items;      // Vector of ProtocolMessage items to display as contacts
    public static Vector groupItems = null;
    private String iconName = null;
    private static ProtocolMessage matchedItem = null;

    private int drawX = 0;
    private int drawY = 0;

    private static ByteArrayInputStream bufferIn = null;   // Used for Record Store deserialization
    private static DataInputStream dataIn = null;
    private static ByteArrayOutputStream bufferOut = null;
    private static DataOutputStream dataOut = null;
    private static RecordStore recordStore = null;
    private static RecordEnumeration recordEnum = null;

    private static int[] fixedRowColors;
    private static int[] focusColors;
    private static int[] normalColors;

    private static int iconOffsetY;

    private Timer timer = null;
    private TextScrollTask scrollTask = null;
    public boolean scrolling = false;
    public static int textOffset = 0;
    public static boolean textOverflow = false;
    /**
     * Width of the scrolling text strip: the space left after the avatar and 12 px of margins.
     */
    public static int textClipWidth = viewWidth - AppCanvas.avatarSize - 12;

    /**
     * Sets the shared static heights. They feed both the layout arithmetic and loadColors, so
     * loadColors has to run after them.
     */
    public RosterList(AppCanvas can)
    {
        if (iconName == null)
            iconName = UiDrawing.getStringResource(183);
        canvas = can;
        // items is static, so a new RosterList replaces the list that every static method works
        // on.
        items = new Vector();             // Initialize model

        selected = 0;                     // Select account row by default

        // Example: lineHeight 14 gives rowHeight 20, headerHeight 43, selectedHeight 39,
        // footerHeight 24 and totalHeight 87.
        rowHeight = AppCanvas.fontHeight + 6;   // Calculate row height
        if (rowHeight < 13) rowHeight = 13;

        headerHeight = (rowHeight * 2 - 1) + 4; // Compute header height
        addRowHeight = rowHeight;
        selectedHeight = (rowHeight * 2 - 1); // Compute selected height
        footerHeight = rowHeight + 4;

        totalHeight = addRowHeight + headerHeight + footerHeight;
        loadColors();

        // Centres a 12 px sprite in a row: (20 - 12) / 2 = 4.
        iconOffsetY = (rowHeight - 12) / 2;

    }

    /**
     * Gradient arrays get one colour per pixel line: fixedRowColors spans the three fixed rows,
     * and the other two span one row each.
     */
    public void loadColors()
    {
        fixedRowColors = UiDrawing.interpolateColors(UiDrawing.getIntResource(72),
                UiDrawing.getIntResource(73), totalHeight);
        focusColors = UiDrawing.interpolateColors(UiDrawing.getIntResource(94),
                UiDrawing.getIntResource(95), rowHeight);
        normalColors = UiDrawing.interpolateColors(UiDrawing.getIntResource(97),
                UiDrawing.getIntResource(98), rowHeight);
    }

    public int getCount()
    {
        return items.size();        // Return how many items are there
    }

    /**
     * Always stops the previous timer first, so at most one TextScrollTask is scheduled. schedule
     * with delay 0 runs the task once, straight away.
     */
    public void startScroll(boolean reset)
    {
        stopScroll();
        scrolling = true;
        timer = new Timer();
        scrollTask = new TextScrollTask(this, canvas, reset);
        timer.schedule(scrollTask, 0);
    }

    /**
     * Also rewinds textOffset and clears textOverflow, so the next scroll begins at the left of
     * the text.
     */
    public void stopScroll()
    {
        scrolling = false;
        textOffset = 0;
        textOverflow = false;
        if (timer != null && scrollTask != null)
        {
            timer.cancel();
            scrollTask.cancel();
            timer = null;
            scrollTask = null;
        }
    }

    /**
     * Selects the last item and anchors it at the bottom of the view. A trailing contact with
     * hidden 1 can't be selected, so findPrevious picks the item before its run.
     */
    public void selectLast()
    {
        synchronized (items)
        {
            // Needs a non-empty list, because getItem(-1) throws.
            int last = items.size() - 1;
            if (getItem(last).kind == 1
                    && getItem(last).hidden == 1)
                last = findPrevious(last);
            scrollOffset = 0;
            lastIndex = last;
            selected = last;
            layoutFromBottom(false);
        }
        canvas.refresh(Integer.MAX_VALUE);
    }

    public void selectFirst()
    {
        synchronized (items)
        {
            firstVisible = 0;
            selected = 0;
            layoutFromTop(false);
            scrollOffset = 0;
        }
        canvas.refresh(Integer.MAX_VALUE);
    }

    /**
     * Page-down style jump. The first press selects the bottom visible item. When that item is
     * already selected, it becomes the new top, the layout finds the new bottom item, and that one
     * is selected and anchored at the bottom.
     */
    public void selectBottom()
    {
        synchronized (items)
        {
            if (selected != lastIndex)
            {
                selected = lastIndex;
                layoutFromBottom(false);
            }
            else
            {
                firstVisible = lastIndex;
                selected = lastIndex;
                layoutFromTop(false);
                scrollOffset = 0;
                selected = lastIndex;
                layoutFromBottom(false);
            }
        }
        canvas.refresh(Integer.MAX_VALUE);
    }

    /**
     * Page-up counterpart. The first press selects the top visible item. When that item is already
     * selected, it is laid out as the bottom to find a new top, which is then selected with no
     * offset.
     */
    public void selectTop()
    {
        synchronized (items)
        {
            if (firstVisible == 0)
            {
                // Already at the very top, so nothing changes and nothing is repainted.
                if (selected == 0) return;
                selected = firstVisible;
                layoutFromTop(false);
            }
            else
            {
                if (selected != firstVisible)
                {
                    scrollOffset = 0;
                    selected = firstVisible;
                    layoutFromTop(false);
                }
                else
                {
                    selected = firstVisible;
                    lastIndex = firstVisible;
                    layoutFromBottom(false);
                    scrollOffset = 0;
                    selected = firstVisible;
                    layoutFromTop(false);
                }
            }
        }
        canvas.refresh(Integer.MAX_VALUE);
    }

    public void movePrevious()
    {
        synchronized (items)
        {
            if (getSelected() == 0)
            {
                selectLast();
                return;
            }
            int previous = findPrevious(getSelected());
            // findPrevious returned the same index, so nothing lies above and the scroll isn't
            // restarted.
            if (previous == selected)
                return;
            selected = previous;
            // Moving above the top of the view makes the selection the new top, shown whole.
            if (selected <= firstVisible)
            {
                firstVisible = selected;
                scrollOffset = 0;
            }
            layoutFromTop(true);

            restartScroll();
            return;
        }
    }

    /**
     * Moves down one selectable item and wraps to the header after the last one. If the new
     * selection still fits, the view keeps its top; otherwise the selection becomes the bottom
     * item.
     */
    public void moveNext()
    {
        synchronized (items)
        {
            int next = findNext(getSelected());
            if (next == selected)
            {
                selectFirst();
                return;
            }
            selected = next;
            if (isSelectionVisible())
            {
                layoutFromTop(true);
            }
            else
            {
                lastIndex = selected;
                layoutFromBottom(true);
            }
            restartScroll();
            return;
        }
    }

    /**
     * Stops any text scroll. When the selection is a contact and AppCanvas.screen is 10, it
     * also wakes run(), which starts a new scroll once the selection has settled. The method is
     * synchronized because notify needs this object's monitor, the same one run() waits on.
     */
    public synchronized void restartScroll()
    {
        stopScroll();
        if (getItem(getSelected()).kind == 1
                && AppCanvas.screen == 10)
            try
            {
                notify();
            }
            catch (Exception e) {}
    }

    /**
     * Lays the view out again without moving the selection: from the bottom when the selection is
     * the last visible item, otherwise from the top. relayoutPlain counts the selected contact at
     * plain row height.
     */
    public void relayout()
    {
        if (selected == lastIndex)
        {
            layoutFromBottom(false);
        }
        else if (selected == firstVisible)
        {
            layoutFromTop(false);
        }
        else
        {
            layoutFromTop(false);
        }
    }

    public void relayoutPlain()
    {
        if (selected == lastIndex)
        {
            layoutFromBottom(true);
        }
        else if (selected == firstVisible)
        {
            layoutFromTop(true);
        }
        else
        {
            layoutFromTop(true);
        }
    }

    /**
     * Lays the view out upward from lastIndex so that item ends at the bottom edge. It walks back
     * adding heights until they pass viewHeight, makes the last item reached firstVisible, and
     * stores the overflow in scrollOffset, so that top item is drawn partly cut off. Example: with
     * viewHeight 100 and six 19 px rows the sum reaches 114 and scrollOffset becomes 14. If the
     * walk reaches index 0 before filling the view, firstVisible ends at 0 and scrollOffset keeps
     * its old value.
     */
    private void layoutFromBottom(boolean plainSelection)
    {
        int sum = 0;
        int prev;
        int index = lastIndex;
        while (index >= 0 && sum <= viewHeight)
        {
            if (getItem(index).kind == 0)
                sum += rowHeight;
            else if (getItem(index).kind == 1)
            {
                // plainSelection makes the selected contact count as a plain row. paint gives it
                // the taller selectedHeight only while scrolling is true, and the move methods stop
                // scrolling, so they pass true to keep the layout and the painting in agreement.
                if (index == getSelected() && !plainSelection)
                    sum += selectedHeight;
                else
                    sum += rowHeight;
            }
            else if (getItem(index).kind == 8)
                sum += headerHeight;
            else if (getItem(index).kind == 6)
                sum += addRowHeight;
            else if (getItem(index).kind == 7)
                sum += footerHeight;
            firstVisible = index;
            if (sum > viewHeight)
            {
                scrollOffset = sum - viewHeight;
                return;
            }
            prev = findPrevious(index);
            if (index == prev)
            {
                break;
            }
            else
                index = prev;
        }
    }

    /**
     * Lays the view out downward from firstVisible, shifted up by scrollOffset, and sets lastIndex
     * to the last item that starts inside the view. That item may be cut off at the bottom. The
     * top offset is dropped only when the selection is the top item, so that it shows whole.
     */
    public void layoutFromTop(boolean plainSelection)
    {
        int sum = 0;
        for (int index = firstVisible; index < items.size() && sum - scrollOffset <= viewHeight; index++)
        {
            if (getItem(index).kind == 0)
            {
                sum += rowHeight;
                // Sets index to one before findNext so the loop's index++ lands on it. For a
                // collapsed group this skips its children, which take no space.
                int next = findNext(index);
                if (next == index)
                {
                    // A group with nothing reachable after it ends the layout here, without the
                    // scrollOffset reset at the end.
                    if (sum - scrollOffset <= viewHeight)
                    {
                        lastIndex = index;
                        return;
                    }
                }
                else
                    index = next - 1;
            }
            else if (getItem(index).kind == 1)
            {
                if (index == getSelected() && !plainSelection)
                    sum += selectedHeight;
                else
                    sum += rowHeight;
            }
            else if (getItem(index).kind == 8)
                sum += headerHeight;
            else if (getItem(index).kind == 6)
                sum += addRowHeight;
            else if (getItem(index).kind == 7)
                sum += footerHeight;
            lastIndex = index;
        }
        if (selected == firstVisible)
            scrollOffset = 0;
    }

    /**
     * True when the selected item's bottom edge, counted down from firstVisible with the current
     * scrollOffset, lies within viewHeight. Here the selected contact always counts at
     * selectedHeight. Also true when the walk reaches the end of the list without meeting the
     * selection.
     */
    private boolean isSelectionVisible()
    {
        int sum = 0;
        int index = firstVisible;
        while (index < items.size())
        {
            if (getItem(index).kind == 0)
                sum += rowHeight;
            else if (getItem(index).kind == 1)
            {
                if (index == getSelected())
                    sum += selectedHeight;
                else
                    sum += rowHeight;
            }
            else if (getItem(index).kind == 8)
                sum += headerHeight;
            else if (getItem(index).kind == 6)
                sum += addRowHeight;
            else if (getItem(index).kind == 7)
                sum += footerHeight;
            if (selected == index)
            {
                if (sum - scrollOffset <= viewHeight)
                    return true;
                else
                    return false;
            }
            int next = findNext(index);
            if (index == next)
                return true;
            index = next;
        }
        return false;
    }

    /**
     * Index to move to when going up. The fixed rows sit at 0 to 2: from the header (kind 8) or
     * the add row (kind 6) it gives 0, and from the balance row (kind 7) it gives 1. Otherwise it
     * steps back over a run of contacts with hidden 1, so those are never landed on. Example: from
     * 7, with items 5 and 6 flagged, it returns 4. At index 0 it returns 0, which callers treat as
     * "nothing earlier".
     */
    public int findPrevious(int current)
    {
        if (getItem(current).kind == 6
                || getItem(current).kind == 8)
            return 0;
        else if (getItem(current).kind == 7)
            return 1;
        else
        {
            if (getItem(current - 1).kind == 1)
                while (getItem(current - 1).kind == 1
                        && getItem(current - 1).hidden == 1)
                    current--;
            return current - 1;
        }
    }

    /**
     * Index to move to when going down. It returns current itself when nothing follows: moveNext
     * reads that as "wrap to the top" and the layout loops read it as "stop". For a group
     * whose collapsed flag is set, the step jumps its amount children. Example: a
     * collapsed group at 5 with amount 3 in a 12-item list gives 9; in a 9-item list the jump lands
     * on the last index 8, so 5 is returned.
     */
    public int findNext(int current)
    {
        synchronized (items)
        {
            if (current == items.size() - 1)
            {                      // Already at bottom?
                return current;                                //   Return last index, we are here
            }
            else if (getItem(current).kind == 0)
            {  //   Is current a group?
                int group = current;
                if ((getItem(current)).collapsed)
                {                   //   If collapsed, skip to next after group
                    current = current + getItem(current).childCount;
                    if (current == items.size() - 1)
                        return group;
                }
            }
            return current + 1;                              // Return next index
        }
    }

    /**
     * Removes m and keeps firstVisible and selected on the same items as the indices shift. It
     * does nothing when m isn't found. A contact in a group (groupId above 0) first has that
     * group's amount adjusted; the group is found by its groupId through a probe message.
     */
    public void removeItem(ProtocolMessage m)
    {
        synchronized (items)
        {
            int index = findItemIndex(m);
            int groupIndex = 0;
            if (index != -1)
            {
                if (m.kind == 1 && m.groupId > 0)
                {
                    ProtocolMessage group = new ProtocolMessage("", m.groupId, false, 0);
                    groupIndex = findItemIndex(group);
                    group = getItem(groupIndex);
                    group.adjustChildCount(1, 1);
                }
                items.removeElementAt(index);
                // A row removed above firstVisible moves it back one with its item; a
                // firstVisible left on or past the last item is pulled back one.
                if (index < firstVisible || firstVisible >= items.size() - 1)
                    firstVisible--;
                // Removing a row while selected is the last item leaves selected past the end:
                // pulling it back one is then its whole move.
                if (selected > items.size() - 1)
                    selected--;
                else if (index < selected)
                    selected = findPrevious(selected);
                layoutFromTop(false);
            }
        }
    }

    /**
     * Inserts p at its sorted place. Groups (kind 0) sort by groupName, case-insensitively, among
     * the groups. Contacts sort by label, case-insensitively, within their section: ungrouped ones
     * (groupId -1) before the first group, grouped ones in the run right after their group.
     * In each section, contacts with presence 99 come after the rest and sort among themselves. An
     * existing contact with the same contactId is removed only when it sits at that sort
     * position, so callers remove the old entry first when the label may have changed. When no
     * group has p's groupId, p goes to the end of the list.
     */
    public void insertItem(ProtocolMessage p, boolean selectInserted, boolean keepCollapsed)
    {
        synchronized (items)
        {
            int index = 0;
            int groupIndex = 0;
            if (p.kind == 0)
            {
                while (index < items.size() && (getItem(index).kind != 0
                    || getItem(index).groupName.toLowerCase().compareTo(p.groupName.toLowerCase()) < 0))
                    index++;
            }
            else if (p.kind == 1)
            {
                if (p.groupId == -1)
                {
                    if (p.presence != 99)
                    {
                        while (index < items.size())
                        {
                            if (getItem(index).kind == 1
                                    && getItem(index).label.toLowerCase().compareTo(p.label.toLowerCase()) >= 0)
                            {
                                if (getItem(index).contactId == p.contactId)
                                    items.removeElementAt(index);
                                break;
                            }
                            else if ((getItem(index).kind == 0)
                                     || (getItem(index).presence == 99))
                                break;
                            else
                                index++;
                        }
                    }
                    else
                    {
                        while ((index <= items.size() - 1) && ((getItem(index).kind != 0)
                                                               && ((getItem(index).kind != 1)
                                                                   || (getItem(index).presence != 99))))
                            index++;
                        while ((index < items.size()) && ((getItem(index).kind != 0)))
                        {
                            if (getItem(index).kind == 1
                                    && getItem(index).label.toLowerCase().compareTo(p.label.toLowerCase()) >= 0)
                            {
                                if (getItem(index).contactId == p.contactId)
                                    items.removeElementAt(index);
                                break;
                            }
                            else
                                index++;
                        }
                    }
                }
                else
                {
                    while (index < items.size())
                    {
                        if (getItem(index).kind == 0
                                && getItem(index).groupId == p.groupId)
                        {
                            groupIndex = index;
                            // keepCollapsed false expands the group. tagChildren runs before
                            // adjustChildCount, so only the existing children are tagged.
                            if (!keepCollapsed)
                            {
                                (getItem(index)).setCollapsed(false);
                                tagChildren(0, index);
                            }
                            (getItem(index)).adjustChildCount(0, 1);
                            // First child of the group: it goes right after the group row and
                            // needs no sorting.
                            if (getItem(index).childCount == 1)
                            {
                                index++;
                                break;
                            }
                            else
                            {
                                index++;
                                if (p.presence != 99)
                                    while (index <= items.size() - 1 && getItem(index).kind == 1
                                            && getItem(index).presence != 99)
                                    {
                                        if (getItem(index).label.toLowerCase().compareTo(p.label.toLowerCase()) < 0)
                                            index++;
                                        else
                                        {
                                            if (getItem(index).contactId == p.contactId)
                                            {
                                                // The replaced entry was already counted by
                                                // adjustChildCount above, so the group's amount is
                                                // adjusted back.
                                                items.removeElementAt(index);
                                                (getItem(groupIndex)).adjustChildCount(1, 1);
                                            }
                                            break;
                                        }
                                    }
                                else
                                {
                                    while (index <= items.size() - 1 && getItem(index).kind == 1
                                            && getItem(index).presence != 99)
                                        index++;
                                    while (index <= items.size() - 1)
                                    {
                                        if (getItem(index).kind == 1)
                                            if (getItem(index).label.toLowerCase().compareTo(p.label.toLowerCase()) < 0)
                                                index++;
                                            else
                                            {
                                                if (getItem(index).contactId == p.contactId)
                                                {
                                                    items.removeElementAt(index);
                                                    (getItem(groupIndex)).adjustChildCount(1, 1);
                                                }
                                                break;
                                            }
                                        else break;
                                    }
                                }
                                break;
                            }
                        }
                        else
                            index++;
                    }
                }
            }
            items.insertElementAt(p, index);
            // selectInserted false keeps the view on the same items: an insert at or before
            // firstVisible or the selection moves that index on with findNext. selectInserted true
            // instead selects p and puts it at the top.
            if (!selectInserted)
            {
                if (index <= firstVisible)
                    firstVisible = findNext(firstVisible);
                if (index <= getSelected())
                    selected = findNext(getSelected());
                layoutFromTop(false);
            }
            else
            {
                firstVisible = index;
                selected = index;
                layoutFromTop(false);
            }
        }
    }

    /**
     * Renames the current group and sorts it again. Field 55 is set before the lookup, but
     * findItemIndex matches groups by groupId, so the lookup still finds the group. Its
     * children are copied out and removed from the highest index down, so the lower indices stay
     * valid during the removal. Then the group and its children are inserted again with the
     * group's collapsed flag, and the group is selected at the top of the view.
     */
    public void renameSelectedGroup(String name)
    {
        synchronized (items)
        {
            canvas.selectedGroup.setField(55, name);
            int index = findItemIndex(canvas.selectedGroup);
            Vector children = new Vector();
            if (canvas.selectedGroup.childCount > 0)
            {
                for (int c = index + 1; c <= index + canvas.selectedGroup.childCount; c++)
                    children.addElement(getItem(c));
                for (int c = index + canvas.selectedGroup.childCount; c > index; c--)
                    removeItem(getItem(c));
            }
            removeItem(canvas.selectedGroup);
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.collapsed);
            for (int c = 0; c < children.size(); c++)
                insertItem((ProtocolMessage) children.elementAt(c), true, canvas.selectedGroup.collapsed);
            selected = indexOfGroup(canvas.selectedGroup.groupId);
            firstVisible = selected;
            layoutFromTop(false);
        }
    }

    /**
     * A value of -1 in any of the five presence arguments leaves that field unchanged. Only the
     * first contact with contactId id is touched.
     */
    public void updateItemFields(int id, int ownPresence, int im1Presence, int im2Presence,
                                 int im4Presence, int im3Presence)
    {
        synchronized (items)
        {
            matchedItem = null;
            for (int index = 0; index < items.size(); index++)
                if (getItem(index).kind == 1 && getItem(index).contactId == id)
                {
                    boolean wasSelected = false;
                    matchedItem = getItem(index);
                    if (ownPresence != -1)
                        matchedItem.setField(58, "" + ownPresence);
                    if (im1Presence != -1)
                        matchedItem.setField(60, "" + im1Presence);
                    if (im2Presence != -1)
                        matchedItem.setField(76, "" + im2Presence);
                    if (im4Presence != -1)
                        matchedItem.setField(78, "" + im4Presence);
                    if (im3Presence != -1)
                        matchedItem.setField(80, "" + im3Presence);
                    // Picks the value to show for the contact. The first choice is the first
                    // network whose handle is set and whose presence isn't 99, checked in the order
                    // own network, IM 1, IM 2, IM 3, IM 4. Failing that, it takes the presence of
                    // the first network whose handle is set, even if that is 99, and 99 when none
                    // is set.
                    byte presence = 99;
                    if (matchedItem.ownHandle != null && matchedItem.ownPresence != 99)
                        presence = matchedItem.ownPresence;
                    else if (matchedItem.im1Handle != null && matchedItem.im1Presence != 99)
                        presence = matchedItem.im1Presence;
                    else if (matchedItem.im2Handle != null && matchedItem.im2Presence != 99)
                        presence = matchedItem.im2Presence;
                    else if (matchedItem.im3Handle != null && matchedItem.im3Presence != 99)
                        presence = matchedItem.im3Presence;
                    else if (matchedItem.im4Handle != null && matchedItem.im4Presence != 99)
                        presence = matchedItem.im4Presence;
                    else if (matchedItem.ownHandle != null)
                        presence = matchedItem.ownPresence;
                    else if (matchedItem.im1Handle != null)
                        presence = matchedItem.im1Presence;
                    else if (matchedItem.im2Handle != null)
                        presence = matchedItem.im2Presence;
                    else if (matchedItem.im3Handle != null)
                        presence = matchedItem.im3Presence;
                    else if (matchedItem.im4Handle != null)
                        presence = matchedItem.im4Presence;
                    canvas.setContactPresence(id, presence);
                    matchedItem.setField(69, "" + presence);
                    if (index == getSelected())
                        wasSelected = true;
                    // A contact with neither phoneNumber nor ownHandle, presence 99 and only IM
                    // handles set is dropped from the list. Any other contact is removed and
                    // inserted again so it sorts afresh; it stays selected and at the top when it
                    // was selected.
                    if (matchedItem.phoneNumber == null && matchedItem.ownHandle == null &&
                            presence == 99 &&
                            (matchedItem.im1Handle != null || matchedItem.im2Handle != null ||
                             matchedItem.im4Handle != null || matchedItem.im3Handle != null))
                    {
                        removeItem(getItem(index));
                    }
                    else
                    {
                        removeItem(getItem(index));
                        insertItem(matchedItem, wasSelected, matchedItem.hidden == 1);
                    }
                    break;
                }
        }
    }

    public void setContactStatusText(int id, String statusText)
    {
        synchronized (items)
        {
            matchedItem = null;
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).kind == 1 && getItem(i).contactId == id)
                {
                    matchedItem = getItem(i);
                    matchedItem.setField(2, "" + statusText);
                    updateRecord(matchedItem);
                    break;
                }
        }
    }

    public void setContactAvatar(int id, String avatar)
    {
        synchronized (items)
        {
            matchedItem = null;
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).kind == 1 && getItem(i).contactId == id)
                {
                    matchedItem = getItem(i);
                    matchedItem.setField(90, "" + avatar);
                    updateRecord(matchedItem);
                    break;
                }
        }
    }

    /**
     * Leaves only the three fixed rows the other methods rely on: the header (kind 8) at 0, the
     * add row (kind 6) at 1 and the balance row (kind 7) at 2. paint and findPrevious locate them
     * by these indices.
     */
    public void resetItems()
    {
        synchronized (items)
        {
            items.removeAllElements();
            ProtocolMessage p = new ProtocolMessage();
            p.kind = 8;
            items.addElement(p);
            p = new ProtocolMessage();
            p.kind = 6;
            items.addElement(p);
            p = new ProtocolMessage();
            p.kind = 7;
            items.addElement(p);
            p = null;
            firstVisible = 0;
            selected = 0;
            lastIndex = 2;
        }
    }

    /**
     * Writes state into field 70 of the amount items right after the group at index. It assumes
     * those items are the group's contiguous children; reading past the end of the list throws.
     */
    public void tagChildren(int state, int index)
    {
        synchronized (items)
        {
            for (int i = getItem(index).childCount, child = index + 1; i > 0; i--, child++)
                getItem(child).setField(70, "" + state);
        }
    }

    /**
     * Collects the affected contacts first and only then removes and reinserts them, because each
     * removeItem and insertItem shifts the indices a single pass would rely on. Modes 1 to 4 pick
     * the contacts with an im1Handle, im2Handle, im4Handle or im3Handle, and that network's
     * presence field (60, 76, 78 or 80) is set to 99. The view returns to the top afterwards.
     */
    public void markImOffline(int mode)
    {
        synchronized (items)
        {
            Vector affected = new Vector();
            for (int index = 0; index < items.size(); index++)
            {
                ProtocolMessage p = null;
                if (getItem(index).kind == 1)
                {
                    if (mode == 1 && (p = getItem(index)).im1Handle != null)
                        affected.addElement(p);
                    else if (mode == 2 && (p = getItem(index)).im2Handle != null)
                        affected.addElement(p);
                    else if (mode == 3 && (p = getItem(index)).im4Handle != null)
                        affected.addElement(p);
                    else if (mode == 4 && (p = getItem(index)).im3Handle != null)
                        affected.addElement(p);
                }
            }
            ProtocolMessage p = null;
            int field = 0;
            for (int index = 0; index < affected.size(); index++)
            {
                boolean noOtherSource = false;
                p = (ProtocolMessage) affected.elementAt(index);
                if (mode == 1)
                {
                    field = 60;
                    if (p.im4Handle == null && p.im2Handle == null && p.im3Handle == null)
                        noOtherSource = true;
                }
                else if (mode == 2)
                {
                    field = 76;
                    if (p.im4Handle == null && p.im1Handle == null && p.im3Handle == null)
                        noOtherSource = true;
                }
                else if (mode == 3)
                {
                    field = 78;
                    if (p.im2Handle == null && p.im1Handle == null && p.im3Handle == null)
                        noOtherSource = true;
                }
                else if (mode == 4)
                {
                    field = 80;
                    if (p.im2Handle == null && p.im1Handle == null && p.im4Handle == null)
                        noOtherSource = true;
                }
                p.setField(field, "99");
                if (p.ownHandle == null && p.phoneNumber == null && noOtherSource)
                {
                    removeItem(p);
                }
                else
                {
                    removeItem(p);
                    // Each later network applies only while field 69 is still 99, so the first
                    // network with a handle whose presence isn't 99 wins, in the order own network,
                    // IM 1, IM 2, IM 3, IM 4.
                    p.setField(69, "99");
                    if (p.ownHandle != null)
                        p.setField(69, "" + p.ownPresence);
                    if (p.im1Handle != null && p.presence == 99)
                        p.setField(69, "" + p.im1Presence);
                    if (p.im2Handle != null && p.presence == 99)
                        p.setField(69, "" + p.im2Presence);
                    if (p.im3Handle != null && p.presence == 99)
                        p.setField(69, "" + p.im3Presence);
                    if (p.im4Handle != null && p.presence == 99)
                        p.setField(69, "" + p.im4Presence);
                    insertItem(p, false, p.hidden == 1);
                }
            }
            p = null;
            selected = 0;
            firstVisible = 0;
            layoutFromTop(false);
        }
    }

    public int indexOfContact(int number)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).kind == 1 && getItem(i).contactId == number)
                    return i;
            return -1;
        }
    }

    /**
     * Exact, case-sensitive label match; contacts without a label are skipped.
     */
    public int indexOfContactName(String name)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).kind == 1 &&
                        getItem(i).label != null)
                    if (getItem(i).label.compareTo(name) == 0)
                        return i;
            return -1;
        }
    }

    public int indexOfGroup(int number)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).kind == 0 && getItem(i).groupId == number)
                    return i;
            return -1;
        }
    }

    /**
     * Looks p up where insertItem would have put it. An ungrouped contact (groupId -1) is
     * searched only before the first group, a grouped contact only among the contacts right after
     * its group, and a group by groupId. Returns -1 when p isn't found.
     */
    public int findItemIndex(ProtocolMessage p)
    {
        synchronized (items)
        {
            int c = 0;
            if (p.groupId == -1)
            {
                for (c = 0; c < items.size(); c++)
                {
                    if (getItem(c).kind == 1
                            && getItem(c).contactId == p.contactId)
                    {
                        return c;
                    }
                    else if (getItem(c).kind == 0)
                        return -1;
                }
                return -1;
            }
            else
            {
                for (c = 0; c < items.size(); c++)
                    if (getItem(c).kind == 0)
                    {
                        if (p.kind == 1)
                        {
                            if (getItem(c).groupId == p.groupId)
                            {
                                c++;
                                while (c < items.size() &&
                                        getItem(c).kind == 1)
                                {
                                    if (getItem(c).contactId == p.contactId)
                                        return c;
                                    c++;
                                }
                            }
                        }
                        else if (p.kind == 0)
                        {
                            if (getItem(c).groupId == p.groupId)
                                return c;
                        }
                    }
                return -1;
            }
        }
    }

    public int getSelected()
    {
        return selected;
    }

    /**
     * Gathers every group row (kind 0) in list order and also keeps the result in the static
     * groupItems. Index 0 is the header, so the scan starts at 1.
     */
    public Vector collectGroups()
    {
        synchronized (items)
        {
            groupItems = new Vector();
            for (int index = 1; index < items.size(); index++)
                if (getItem(index).kind == 0)
                    groupItems.addElement(getItem(index));
            return groupItems;
        }
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
     */
    public ProtocolMessage getItem(int index)
    {
        return (ProtocolMessage) items.elementAt(index);
    }

    /**
     * Sets the selected item's collapsed flag. When items follow index, it also tags the amount
     * items after index with 1 or 0 and lays the view out again. Returns false when index is the
     * last item, after the flag has already been set. It synchronizes on this, not on items.
     */
    public boolean setGroupCollapsed(boolean collapsed, int index)
    {
        synchronized (this)
        {
            getItem(selected).setCollapsed(collapsed);
            if (items.size() > index + 1)
            {
                tagChildren(collapsed ? 1 : 0, index);
                layoutFromTop(false);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * With reduce true, only the selected contact's scrolling text line is repainted, and nothing
     * is drawn when the selection isn't a contact. A full paint also starts the scroll when none
     * is running.
     */
    public void paint(Graphics g, boolean reduce)
    {
        synchronized (items)
        {
            if (reduce)
            {
                if (getItem(selected).kind != 1)
                    return;
            }
            else if (!scrolling && timer == null)
                restartScroll();
            int index = firstVisible;                    // Start viewing at the first visible item in the list
            int usedHeight = 0;
            drawX = 2;
            // Rows start scrollOffset pixels above the top edge, so the clip cuts off a partly
            // hidden top item.
            drawY = AppCanvas.listTop + 2 - scrollOffset;

            if (!reduce)
            {
                UiDrawing.drawFrame(g, 0, AppCanvas.listTop, 2, AppCanvas.screenWidth,
                                          AppCanvas.listBottom - AppCanvas.listTop);
                // While one of the three fixed rows is at the top, their shared gradient is drawn
                // as one block. Starting at the first visible row's offset into fixedRowColors
                // keeps the colours in line. Example: with a 43 px header and a 20 px add row,
                // drawing from index 2 starts at entry 63.
                if (index < 3)
                {
                    g.setClip(2, AppCanvas.listTop + 2, AppCanvas.screenWidth - 4,
                              totalHeight + scrollOffset);
                    if (fixedRowColors != null)
                    {
                        if (index == 0)
                            for (int i = 0; i < (totalHeight); i++)
                            {
                                g.setColor(fixedRowColors[i]);
                                g.drawLine(drawX, drawY, AppCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                        else if (index == 1)
                            for (int i = headerHeight; i < totalHeight; i++)
                            {
                                g.setColor(fixedRowColors[i]);
                                g.drawLine(drawX, drawY, AppCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                        else if (index == 2)
                            for (int i = headerHeight + addRowHeight; i < totalHeight; i++)
                            {
                                g.setColor(fixedRowColors[i]);
                                g.drawLine(drawX, drawY, AppCanvas.screenWidth - 4 + 1, drawY);
                                drawY++;
                            }
                    }
                    Image image = null;
                    int offset = 0;
                    // Optional image behind the fixed rows, placed with the anchor held in int
                    // resource 75. offset is the matching edge of the fixed block, measured from
                    // the first visible fixed row.
                    if ((image = UiDrawing.getCachedImage(74)) != null)
                    {
                        if (index == 0)
                            offset = totalHeight;
                        else if (index == 1)
                            offset = totalHeight - headerHeight;
                        else if (index == 2)
                            offset = totalHeight - headerHeight - addRowHeight;
                        if (UiDrawing.getIntResource(75) ==
                                Graphics.BOTTOM + Graphics.RIGHT)
                        {
                            if (index == 0)
                                offset = totalHeight;
                            else if (index == 1)
                                offset = totalHeight - headerHeight;
                            else if (index == 2)
                                offset = totalHeight - headerHeight - addRowHeight;
                            g.drawImage(image, AppCanvas.screenWidth - 2,
                                        AppCanvas.listTop + 2 - scrollOffset +
                                        offset,
                                        UiDrawing.getIntResource(75));
                        }
                        else if (UiDrawing.getIntResource(75) ==
                                 Graphics.BOTTOM + Graphics.LEFT)
                        {
                            if (index == 0)
                                offset = totalHeight;
                            else if (index == 1)
                                offset = totalHeight - headerHeight;
                            else if (index == 2)
                                offset = totalHeight - headerHeight - addRowHeight;
                            g.drawImage(image, 2,
                                        AppCanvas.listTop + 2 - scrollOffset +
                                        offset,
                                        UiDrawing.getIntResource(75));
                        }
                        else if (UiDrawing.getIntResource(75) ==
                                 Graphics.TOP + Graphics.RIGHT)
                        {
                            if (index == 0)
                                offset = 0;
                            else if (index == 1)
                                offset = headerHeight;
                            else if (index == 2)
                                offset = headerHeight + addRowHeight;
                            g.drawImage(image, AppCanvas.screenWidth - 2,
                                        AppCanvas.listTop + 2 - scrollOffset +
                                        offset,
                                        UiDrawing.getIntResource(75));
                        }
                        else if (UiDrawing.getIntResource(75) ==
                                 Graphics.TOP + Graphics.LEFT)
                        {
                            if (index == 0)
                                offset = 0;
                            else if (index == 1)
                                offset = headerHeight;
                            else if (index == 2)
                                offset = headerHeight + addRowHeight;
                            g.drawImage(image, 2,
                                        AppCanvas.listTop + 2 - scrollOffset +
                                        offset,
                                        UiDrawing.getIntResource(75));
                        }
                        else if (UiDrawing.getIntResource(75) ==
                                 Graphics.HCENTER + Graphics.VCENTER)
                        {
                            if (index == 0)
                                offset = totalHeight / 2;
                            else if (index == 1)
                                offset = (totalHeight - headerHeight) / 2;
                            else if (index == 2)
                                offset = footerHeight / 2;
                            g.drawImage(image, AppCanvas.screenWidth / 2 + 2,
                                        AppCanvas.listTop + 2 - scrollOffset +
                                        offset,
                                        UiDrawing.getIntResource(75));
                        }
                    }
                    image = null;
                }
                // Back to the list interior for the rows. drawY is reset because the gradient loop
                // moved it.
                g.setClip(2, AppCanvas.listTop + 2, AppCanvas.screenWidth - 4,
                          AppCanvas.listBottom - AppCanvas.listTop - 4);
                drawY = AppCanvas.listTop + 2 - scrollOffset;
            }
            while (index <= lastIndex)
            {
                if (getItem(index).kind == 0)
                {
                    if (!reduce)
                        drawGroupHeader(drawX, drawY + usedHeight, index == getSelected(),
                                        getItem(index).groupName, getItem(index).collapsed, getItem(index).childCount,
                                        countChildren(index, getItem(index).groupId, getItem(index).childCount), g);

                    // A collapsed group skips its children, matching findNext.
                    if (getItem(index).childCount > 0 && getItem(index).collapsed)
                    {
                        index += getItem(index).childCount;
                    }

                    usedHeight += rowHeight;
                }
                else if (getItem(index).kind == 1)
                {
                    ProtocolMessage contact = getItem(index);
                    // iconName stays the default when ownHandle is set with a presence other than
                    // 99. Otherwise the first IM network with a presence other than 99 decides.
                    // Failing that, and only without an ownHandle, the first IM handle that is set
                    // decides, then phoneNumber.
                    iconName = (UiDrawing.getStringResource(183));
                    if ((contact.ownHandle == null || contact.ownPresence == 99))
                    {
                        if (contact.im1Handle != null && contact.im1Presence != 99)
                            iconName = UiDrawing.getStringResource(197);
                        else if (contact.im2Handle != null && contact.im2Presence != 99)
                            iconName = UiDrawing.getStringResource(333);
                        else if (contact.im3Handle != null && contact.im3Presence != 99)
                            iconName = UiDrawing.getStringResource(136);
                        else if (contact.im4Handle != null && contact.im4Presence != 99)
                            iconName = UiDrawing.getStringResource(17);
                        else
                        {
                            if (contact.ownHandle == null)
                            {
                                if (contact.im1Handle != null)
                                    iconName = UiDrawing.getStringResource(197);
                                else if (contact.im2Handle != null)
                                    iconName = UiDrawing.getStringResource(333);
                                else if (contact.im3Handle != null)
                                    iconName = UiDrawing.getStringResource(136);
                                else if (contact.im4Handle != null)
                                    iconName = UiDrawing.getStringResource(17);
                                else if (contact.phoneNumber != null)
                                    iconName = UiDrawing.getStringResource(189);
                            }
                        }
                    }

                    if (index == getSelected())
                    {
                        drawContactRow(drawX, drawY + usedHeight, true,
                                       contact.label, contact.statusText, contact.presence, g,
                                       iconName, contact.avatar, reduce);
                        // The selected contact takes the taller height only while the text scroll
                        // runs, matching the plainSelection rule in the layout methods.
                        if (scrolling)
                            usedHeight += selectedHeight;
                        else
                            usedHeight += rowHeight;
                    }
                    else
                    {
                        if (!reduce)
                        {
                            drawContactRow(drawX, drawY + usedHeight, false,
                                           contact.label, contact.statusText, contact.presence, g,
                                           iconName, contact.avatar, false);
                            g.setColor(UiDrawing.getIntResource(125));
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(drawX, drawY + usedHeight + rowHeight,
                                       AppCanvas.screenWidth - 4, drawY + usedHeight + rowHeight);
                            g.setStrokeStyle(Graphics.SOLID);
                        }
                        usedHeight += rowHeight;
                    }
                }
                else if (getItem(index).kind == 8)
                {
                    if (!reduce)
                        drawAccountRow(g, drawX, drawY + 4 + usedHeight);
                    usedHeight += headerHeight;
                }
                else
                {
                    if (!reduce)
                    {
                        // Fixed rows other than the header are told apart by index: 1 is the add
                        // row, and anything else is drawn as the balance row.
                        if (index == 1)        // Add contacts row
                            drawAddRow(g, drawX, drawY + usedHeight);
                        else                        // Account balance row
                            drawBalanceRow(g, drawX, drawY + usedHeight, index);
                        g.setColor(UiDrawing.getIntResource(125));
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(drawX, drawY + usedHeight,
                                   AppCanvas.screenWidth - 4, drawY + usedHeight);
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                    if (index == 2)        // Balance footer (greater height)
                        usedHeight += footerHeight;
                    else
                        usedHeight += addRowHeight; // Add row
                }
                index++;
            }
            if (!reduce)
            {
                // The down marker shows when more items follow lastIndex, or when, with no offset,
                // the drawn rows overrun the view. The up marker shows when the view isn't at the
                // very top.
                int next = findNext(lastIndex);
                if (next != lastIndex ||
                        (next == lastIndex && scrollOffset == 0 && usedHeight - scrollOffset > viewHeight))
                    UiDrawing.drawScrollDownIcon(g,
                                                AppCanvas.screenWidth - 2 - 12, AppCanvas.listBottom - 2 - 12);
                if (firstVisible != 0 ||
                        (firstVisible == 0 &&
                         scrollOffset != 0))
                    UiDrawing.drawScrollUpIcon(g,
                                             AppCanvas.screenWidth - 2 - 12, AppCanvas.listTop + 2);
                UiDrawing.drawCornerDots(g, 0, AppCanvas.listTop, 2, AppCanvas.screenWidth,
                                          AppCanvas.listBottom - AppCanvas.listTop);
            }
        }
    }

    /**
     * First figure of the group header counter: the group's leading child contacts up to the first
     * one with presence 99, which insertItem sorts last. Counting stops at the first item that isn't
     * a contact of this group, and the result is 0 when amount is 0.
     */
    public int countChildren(int groupIndex, int groupId, int amount)
    {
        int count = 0;
        if (amount == 0)
            return 0;
        int index = groupIndex + 1;
        while (index < items.size() && getItem(index).kind == 1)
        {
            ProtocolMessage child = getItem(index);
            if (groupId == child.groupId)
            {
                if (child.presence != 99)
                    count++;
                else
                    break;
            }
            else
                break;
            index++;
        }
        return count;
    }

    /**
     * One row tall. The name is truncated to leave room for the " (children/amount)" counter drawn
     * right after it. The sprite cell is 5 when the group is collapsed and 4 otherwise.
     */
    public void drawGroupHeader(int x, int y, boolean selected, String groupName, boolean collapsed, int amount, int children, Graphics g)
    {
        int lineY = y;
        if (selected)
        {
            // focusColors and normalColors hold rowHeight entries, one per pixel line.
            for (int i = 0; i < (rowHeight); i++)
            {
                g.setColor(focusColors[i]);
                g.drawLine(drawX, lineY, AppCanvas.screenWidth - 4 + 1, lineY);
                lineY++;
            }
            g.setColor(UiDrawing.getIntResource(96));
            g.drawLine(x, y, AppCanvas.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
        }
        else
        {
            for (int i = 0; i < (rowHeight); i++)
            {
                g.setColor(normalColors[i]);
                g.drawLine(drawX, lineY, AppCanvas.screenWidth - 4 + 1, lineY);
                lineY++;
            }
            g.setColor(UiDrawing.getIntResource(99));
            g.drawLine(x, y, AppCanvas.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppCanvas.screenWidth - 4 + 1, y + rowHeight - 1);
        }

        UiDrawing.drawSpriteCell(g, (collapsed ? 5 : 4), x + 4,
                                 y + rowHeight / 2 - 12 / 2, Graphics.LEFT + Graphics.TOP);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN),
                               Font.SIZE_SMALL));

        String groupNameStr = AppCanvas.truncateToWidth(groupName, viewWidth - 8
                                          - 12 - g.getFont().stringWidth(" (" + children + "/" + amount + ")"), g);
        if (selected)
            g.setColor(UiDrawing.getIntResource(92));
        else
            g.setColor(UiDrawing.getIntResource(93));
        g.drawString(groupNameStr, x + 8 + 12, y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1,
                     Graphics.LEFT + Graphics.TOP);
        g.drawString(" (" + children + "/" + amount + ")", x + 8
                     + 12 + g.getFont().stringWidth(groupNameStr),
                     y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1, Graphics.LEFT + Graphics.TOP);
    }

    /**
     * Sprite cell for a contact. Each icon name has a base cell (8, 12, 20, 24 or 16), plus 1 for
     * presence 4, 2 for presence 3 and 3 for presence 99; an unknown name starts at 0. The name from
     * string resource 189 always gives 7. Example: the name from resource 197 with presence 99 gives
     * 15, the same cell drawAccountRow uses when firstImOnline is false.
     */
    private int iconIndexFor(String kind, int presence)
    {
        int index = 0;
        if (kind.equals(UiDrawing.getStringResource(183)))
        {
            index = 8;
        }
        else if (kind.equals(UiDrawing.getStringResource(197)))
        {
            index = 12;
        }
        else if (kind.equals(UiDrawing.getStringResource(333)))
        {
            index = 20;
        }
        else if (kind.equals(UiDrawing.getStringResource(17)))
        {
            index = 24;
        }
        else if (kind.equals(UiDrawing.getStringResource(136)))
        {
            index = 16;
        }
        if (presence == 4)
            index += 1;
        else if (presence == 3)
            index += 2;
        else if (presence == 99)
            index += 3;
        if (kind.equals(UiDrawing.getStringResource(189)))
        {
            index = 7;
        }
        return index;
    }
    
    /**
     * Three cases. Selected while scrolling, full paint: a two-line block selectedHeight tall,
     * with the bold name, the status text clipped to textClipWidth and shifted left by
     * textOffset, and the avatar at the right. Selected while scrolling, reduce: only the text
     * strip is cleared and redrawn. Any other case: one line reading "contact - text".
     */
    public void drawContactRow(int x, int y, boolean selected,
                               String name, String statusText, int presenceStatus, Graphics g, String iconName, String avatar, boolean reduce)
    {

        if (selected && scrolling)
        {
            if (!reduce)
            {
                g.setColor(UiDrawing.getIntResource(87));
                g.fillRect(x, y, viewWidth, selectedHeight);
                g.setColor(UiDrawing.getIntResource(88));
                g.drawLine(x, y, x + viewWidth, y);
                g.drawLine(x, y + selectedHeight, x + viewWidth, y + selectedHeight);
                UiDrawing.drawSpriteCell(g, iconIndexFor(iconName, presenceStatus), x + 4,
                                         y + rowHeight / 2 - 12 / 2, Graphics.LEFT + Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(UiDrawing.getIntResource(83));
                g.drawString(AppCanvas.truncateToWidth(name,
                                         viewWidth - 12 - 12 - AppCanvas.avatarSize, g),
                             x + 8 + 12, y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1,
                             Graphics.LEFT + Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(UiDrawing.getIntResource(85));
                if (statusText != null)
                {
                    g.setClip(x + 4, y + rowHeight, textClipWidth, rowHeight);
                    g.drawString(statusText, x + 4 - textOffset, y + rowHeight,
                                 Graphics.LEFT + Graphics.TOP);
                    g.setClip(2, AppCanvas.listTop + 2, AppCanvas.screenWidth - 4,
                              AppCanvas.listBottom - AppCanvas.listTop - 4);
                }
                drawAvatar(g, avatar, AppCanvas.screenWidth
                           - 2 - 4 - AppCanvas.avatarSize, y + 1);
            }
            else
            {
                g.setClip(x + 4, y + rowHeight, textClipWidth, rowHeight - 1);
                g.setColor(UiDrawing.getIntResource(87));
                g.fillRect(x + 4, y + rowHeight, textClipWidth, rowHeight);
                if (statusText != null)
                {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(UiDrawing.getIntResource(85));
                    g.drawString(statusText, x + 4 - textOffset, y + rowHeight,
                                 Graphics.LEFT + Graphics.TOP);
                    // Each reduce paint moves the text 3 px left until its end has come into the
                    // clip, then sets textOverflow instead. Example: text 200 px wide in a 120 px
                    // clip advances 26 times and stops at offset 78.
                    if (textOffset > g.getFont().stringWidth(statusText)
                            - textClipWidth - 3)
                        textOverflow = true;
                    else
                        textOffset += 3;
                }
            }
        }
        else
        {
            if (selected)
            {
                g.setColor(UiDrawing.getIntResource(87));
                g.fillRect(x, y, viewWidth, rowHeight);
                g.setColor(UiDrawing.getIntResource(88));
                g.drawLine(x, y, x + viewWidth, y);
                g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
            }
            UiDrawing.drawSpriteCell(g, iconIndexFor(iconName, presenceStatus), x + 4,
                                     y + rowHeight / 2 - 12 / 2, Graphics.LEFT + Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String line = "";
            if (statusText == null)
                line = AppCanvas.truncateToWidth(name,
                                  viewWidth - 12 - 8, g);
            else
                line = AppCanvas.truncateToWidth(name + " - " + statusText,
                                  viewWidth - 12 - 8, g);
            // The colour changes at the first " - " in the truncated line. When truncation cuts
            // the line before it, the whole line takes one colour.
            int dash = line.indexOf(" - ");
            if (selected)
                g.setColor(UiDrawing.getIntResource(83));
            else
                g.setColor(UiDrawing.getIntResource(84));
            if (dash == -1)
                g.drawString(line, x + 8 + 12, y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1,
                             Graphics.LEFT + Graphics.TOP);
            else
            {
                int offset = g.getFont().stringWidth(line.substring(0, dash));
                g.drawString(line.substring(0, dash), x + 8 + 12,
                             y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1,
                             Graphics.LEFT + Graphics.TOP);
                if (selected)
                    g.setColor(UiDrawing.getIntResource(85));
                else
                    g.setColor(UiDrawing.getIntResource(86));
                g.drawString(line.substring(dash, line.length()), x + 8 + 12 + offset, y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1,
                             Graphics.LEFT + Graphics.TOP);
            }
        }
    }

    public void drawAddRow(Graphics g, int x, int y)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (selected == 1)
        {
            g.setColor(UiDrawing.getIntResource(76));
            g.fillRect(x, y, AppCanvas.screenWidth - 4, addRowHeight + 1);
        }
        UiDrawing.drawSpriteCell(g, 38, x + 4,
                                 y + iconOffsetY, Graphics.LEFT + Graphics.TOP);
        if (selected == 1)
            g.setColor(UiDrawing.getIntResource(77));
        else
            g.setColor(UiDrawing.getIntResource(81));
        g.drawString(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(
                             105), String.valueOf(AppCanvas.addRowCount)), x + 8 + 12,
                     y + addRowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1, Graphics.LEFT + Graphics.TOP);
    }

    public void drawBalanceRow(Graphics g, int x, int y, int index)
    {
        if (selected == 2)
        {
            g.setColor(UiDrawing.getIntResource(76));
            g.fillRect(x, y, AppCanvas.screenWidth - 4, footerHeight + 1);
        }
        UiDrawing.drawSpriteCell(g, 40, x + 4,
                                 y + iconOffsetY, Graphics.LEFT + Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (selected == 2)
            g.setColor(UiDrawing.getIntResource(77));
        else
            g.setColor(UiDrawing.getIntResource(81));
        g.drawString(UiDrawing.replacePlaceholder(UiDrawing.getStringResource(87),
                                                  (AppCanvas.balance != null) ? AppCanvas.balance : "0.00"), x + 8 + 12,
                     y + rowHeight / 2 - AppCanvas.getFontHeight(g) / 2 - 1, Graphics.LEFT + Graphics.TOP);
    }

    /**
     * Header row with the avatar, presence sprite, user name and status message. presenceStatus
     * values 1, 3, 4 and 99 map to cells 8, 10, 9 and 11, and any other value keeps 8.
     */
    public void drawAccountRow(Graphics g, int x, int y)
    {
        if (selected == 0)
        {
            g.setColor(UiDrawing.getIntResource(76));
            g.fillRect(x, y - 1 - 4, AppCanvas.screenWidth - 4, headerHeight + 1);
        }
        drawAvatar(g, AppCanvas.userAvatar, x + 4, y);

        int iconIndex = 8;

        switch (AppCanvas.presenceStatus)
        {
            case 1:
                {
                    iconIndex = 8;
                    break;
                }
            case 3:
                {
                    iconIndex = 10;
                    break;
                }
            case 4:
                {
                    iconIndex = 9;
                    break;
                }
            case 99:
                {
                    iconIndex = 11;
                    break;
                }
            default:
                break;
        }

        UiDrawing.drawSpriteCell(g, iconIndex, x + 8 + AppCanvas.avatarSize + 4,
                                 y, Graphics.LEFT + Graphics.TOP);

        int gatewayCount = 0;
        if (AppCanvas.firstImConfigured)
            gatewayCount++;
        if (AppCanvas.secondImConfigured)
            gatewayCount++;
        if (AppCanvas.thirdImConfigured)
            gatewayCount++;
        if (AppCanvas.fourthImConfigured)
            gatewayCount++;
        // Gateway sprites are drawn only if the name, cut to five characters plus "...", still
        // fits beside them. Otherwise gatewayCount is zeroed and the name gets the whole width.
        // Example: with screenWidth 176, avatarSize 32 and two gateways, the name may use
        // 176-16-32-12-24-8 = 84 px.
        if (gatewayCount > 0)
            if ((GatewayClient.credentials[0].length() > 5 ? g.getFont().stringWidth(GatewayClient.credentials[0].substring(0, 5) + "...") : g.getFont().stringWidth(GatewayClient.credentials[0] + "..."))
                    > AppCanvas.screenWidth - 16 - AppCanvas.avatarSize - 12
                    - gatewayCount * 12 - gatewayCount * 4)
                gatewayCount = 0;
            else
            {
                // Sprites are placed right to left, 12 px wide with 4 px gaps. gatewayCount is
                // rebuilt as the number drawn, which then narrows the name. Example: the second
                // sprite starts at screenWidth - 34.
                gatewayCount = 0;
                if (AppCanvas.firstImConfigured)
                {
                    UiDrawing.drawSpriteCell(g, AppCanvas.firstImOnline ? 12 : 15,
                                             AppCanvas.screenWidth - 2 - 4 - 12 - 12 * gatewayCount - 4 * gatewayCount,
                                             y, Graphics.LEFT + Graphics.TOP);
                    gatewayCount++;
                }
                if (AppCanvas.secondImConfigured)
                {
                    UiDrawing.drawSpriteCell(g, AppCanvas.secondImOnline ? 20 : 23,
                                             AppCanvas.screenWidth - 2 - 4 - 12 - 12 * gatewayCount - 4 * gatewayCount,
                                             y, Graphics.LEFT + Graphics.TOP);
                    gatewayCount++;
                }
                if (AppCanvas.thirdImConfigured)
                {
                    UiDrawing.drawSpriteCell(g, AppCanvas.thirdImOnline ? 16 : 19,
                                             AppCanvas.screenWidth - 2 - 4 - 12 - 12 * gatewayCount - 4 * gatewayCount,
                                             y, Graphics.LEFT + Graphics.TOP);
                    gatewayCount++;
                }
                if (AppCanvas.fourthImConfigured)
                {
                    UiDrawing.drawSpriteCell(g, AppCanvas.fourthImOnline ? 24 : 27,
                                             AppCanvas.screenWidth - 2 - 4 - 12 - 12 * gatewayCount - 4 * gatewayCount,
                                             y, Graphics.LEFT + Graphics.TOP);
                    gatewayCount++;
                }
            }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (selected == 0)
            g.setColor(UiDrawing.getIntResource(77));
        else
            g.setColor(UiDrawing.getIntResource(78));
        String label = AppCanvas.truncateToWidth(GatewayClient.credentials[0] + "...",
                            AppCanvas.screenWidth - 16 - AppCanvas.avatarSize - 12 - gatewayCount * 12 - gatewayCount * 4, g);
        // The name always ends in "...".
        g.drawString(label.endsWith("...") ? label : label + "...", x + 16
                     + AppCanvas.avatarSize + 12, y, Graphics.LEFT + Graphics.TOP);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (selected == 0)
            g.setColor(UiDrawing.getIntResource(77));
        else
        {
            if (UiDrawing.isEmpty(AppCanvas.statusMessage))
                g.setColor(UiDrawing.getIntResource(80));
            else
                g.setColor(UiDrawing.getIntResource(79));
        }

        g.drawString(AppCanvas.truncateToWidth(UiDrawing.isEmpty(AppCanvas.statusMessage)
                                 ? UiDrawing.getStringResource(210)
                                 : AppCanvas.statusMessage, AppCanvas.screenWidth - 4 - 8
                                 - AppCanvas.avatarSize, g), x + 8 + AppCanvas.avatarSize,
                     y + rowHeight - 1, Graphics.LEFT + Graphics.TOP);

    }

    /**
     * Draws the avatar centred in an avatarSize square. When the image isn't available yet, it is
     * requested and nothing is drawn this time. Without a resource, or with avatars off, cached
     * image 132 is drawn instead. Example: a 24 px image in a 32 px square starts 4 px in.
     */
    public void drawAvatar(Graphics g, String resource, int x, int y)
    {
        Image image = null;
        if (resource != null
                && canvas.settings.avatarsEnabled)
        {
            image = AppCanvas.loadImage(AppCanvas.avatarPath(resource), true);
            if (image != null)
            {
                g.drawImage(image, x + AppCanvas.avatarSize / 2
                            - image.getWidth() / 2, y + AppCanvas.avatarSize / 2
                            - image.getHeight() / 2, Graphics.LEFT + Graphics.TOP);
            }
            else
                canvas.requestImage(resource, -1, false);
        }
        else
        {
            image = UiDrawing.getCachedImage(132);
            g.drawImage(image, x + AppCanvas.avatarSize / 2
                        - image.getWidth() / 2, y + AppCanvas.avatarSize / 2
                        - image.getHeight() / 2, Graphics.LEFT + Graphics.TOP);
            image = null;
        }
    }

    /**
     * Record layout, which deserializeItem reads in the same order: contactId and groupId,
     * then label, phoneNumber, ownHandle, im1Handle, im2Handle, im4Handle, im3Handle, avatar and
     * statusText as UTF strings.
     * writeUTF can't write null, so a null field is written as "¤". Returns null when a write
     * fails, for example on a string over 65535 encoded bytes.
     */
    public static byte[] serializeItem(ProtocolMessage p)
    {
        try
        {
            try
            {
                bufferOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(bufferOut);
                dataOut.writeInt(p.contactId);
                dataOut.writeInt(p.groupId);
                dataOut.writeUTF((p.label == null ? "¤" : p.label));
                dataOut.writeUTF((p.phoneNumber == null ? "¤" : p.phoneNumber));
                dataOut.writeUTF((p.ownHandle == null ? "¤" : p.ownHandle));
                dataOut.writeUTF((p.im1Handle == null ? "¤" : p.im1Handle));
                dataOut.writeUTF((p.im2Handle == null ? "¤" : p.im2Handle));
                dataOut.writeUTF((p.im4Handle == null ? "¤" : p.im4Handle));
                dataOut.writeUTF((p.im3Handle == null ? "¤" : p.im3Handle));
                dataOut.writeUTF((p.avatar == null ? "¤" : p.avatar));
                dataOut.writeUTF((p.statusText == null ? "¤" : p.statusText));
                dataOut.flush();
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards.
                if (bufferOut != null)
                    bufferOut.close();
                if (dataOut != null)
                    dataOut.close();
            }
            return bufferOut.toByteArray();
        }
        catch (Throwable t)
        {
            // throwUnchecked always throws t itself, checked or not, unwrapped. The throw keyword
            // on this line is never reached; it only lets the line end the method.
            throw RosterList.<RuntimeException>throwUnchecked(t);
        }
    }

    /**
     * Reads the layout written by serializeItem. "¤" reads back as null. Each handle that is
     * present also gets its paired presence field set to 99, and field 69 is set to 99 at the end.
     * Returns null on a short or malformed record, and the loaders skip it.
     */
    public static ProtocolMessage deserializeItem(byte[] record)
    throws IOException
    {
        String s = "";
        try
        {
            bufferIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(bufferIn);
            ProtocolMessage p = new ProtocolMessage(null, 99, -1, 0);
            p.setField(53, dataIn.readInt() + "");
            p.setField(54, dataIn.readInt() + "");
            s = dataIn.readUTF();
            p.setField(4, (s.equals("¤") ? null : s));
            s = dataIn.readUTF();
            p.setField(1, (s.equals("¤") ? null : s));
            s = dataIn.readUTF();
            if (!s.equals("¤"))
            {
                p.setField(57, s);
                p.setField(58, 99 + "");
            }
            s = dataIn.readUTF();
            if (!s.equals("¤"))
            {
                p.setField(59, s);
                p.setField(60, 99 + "");
            }
            s = dataIn.readUTF();
            if (!s.equals("¤"))
            {
                p.setField(75, s);
                p.setField(76, 99 + "");
            }
            s = dataIn.readUTF();
            if (!s.equals("¤"))
            {
                p.setField(77, s);
                p.setField(78, 99 + "");
            }
            s = dataIn.readUTF();
            if (!s.equals("¤"))
            {
                p.setField(79, s);
                p.setField(80, 99 + "");
            }
            s = dataIn.readUTF();
            p.setField(90, (s.equals("¤") ? null : s));
            s = dataIn.readUTF();
            p.setField(2, (s.equals("¤") ? null : s));
            p.setField(69, 99 + "");
            return p;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (bufferIn != null)
                bufferIn.close();
            if (dataIn != null)
                dataIn.close();
        }
    }

    /**
     * Inserts every stored contact at its sorted place. The store is opened without create, so a
     * missing store returns false; records that fail to read are skipped. Groups must be loaded
     * first, or a grouped contact is appended at the end of the list.
     */
    public boolean loadItemsFromStore()
    {
        recordStore = null;
        recordEnum = null;
        try
        {
            recordStore = RecordStore.openRecordStore("31", false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement())
            {
                int recordId = recordEnum.nextRecordId();
                ProtocolMessage p = deserializeItem(recordStore.getRecord(recordId));
                if (p != null)
                    insertItem(p, false, false);
                p = null;
            }
            recordEnum.rebuild();
            recordEnum.reset();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            AppCanvas.closeStore(recordStore);
        }
    }

    /**
     * Appends one contact record, creating the store if needed. Any failure deletes all stores and
     * returns false.
     */
    public static boolean saveItem(ProtocolMessage p)
    {
        recordStore = null;
        byte[] data = null;
        try
        {
            data = serializeItem(p);
            recordStore =
                RecordStore.openRecordStore("31", true);
            recordStore.addRecord(data, 0, data.length);
            return true;
        }
        catch (Exception e)
        {
            deleteStores();
            return false;
        }
        finally
        {
            AppCanvas.closeStore(recordStore);
        }
    }

    /**
     * Writes contacts to store "31" and groups to store "30". Only contacts with a non-empty
     * ownHandle or phoneNumber are written, and records are added, never replaced. Any failure
     * deletes all stores.
     */
    public static boolean saveAllItems()
    {
        synchronized (items)
        {
            RecordStore contactStore = null;
            RecordStore groupStore = null;
            ProtocolMessage p = null;
            byte[] data = null;
            try
            {
                contactStore =
                    RecordStore.openRecordStore("31", true);
                groupStore =
                    RecordStore.openRecordStore("30", true);
                for (int index = 0; index < items.size(); index++)
                {
                    p = (ProtocolMessage) items.elementAt(index);
                    if (p.kind == 1)
                    {
                        if ((p.ownHandle != null && !p.ownHandle.equals(""))
                                || ((p.phoneNumber != null && !p.phoneNumber.equals(""))))
                        {
                            data = serializeItem(p);
                            contactStore.addRecord(data, 0, data.length);
                        }
                    }
                    else if (p.kind == 0)
                    {
                        data = serializeGroup(p);
                        groupStore.addRecord(data, 0, data.length);
                    }
                }
                data = null;
                return true;
            }
            catch (Exception e)
            {
                deleteStores();
                return false;
            }
            finally
            {
                AppCanvas.closeStore(contactStore);
                AppCanvas.closeStore(groupStore);
            }
        }
    }

    /**
     * RecordMatcher takes its settings from static fields, so they are set right before the
     * enumeration. Returns the id of the first record matching contactId, or -1, including when
     * the store doesn't exist.
     */
    public static int findRecordId(ProtocolMessage original)
    {
        recordStore = null;
        try
        {
            recordStore =
                RecordStore.openRecordStore("31", false);
            RecordMatcher.matchContacts = true;
            RecordMatcher.contactId = original.contactId;
            RecordMatcher matcher = new RecordMatcher();
            RecordEnumeration recordEnum = recordStore.enumerateRecords(matcher, null, false);
            if (recordEnum.hasNextElement())
                return recordEnum.nextRecordId();
            return -1;
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            // Left open, the store could not be deleted by deleteStores before a full download.
            AppCanvas.closeStore(recordStore);
        }
    }

    /**
     * Overwrites the contact's stored record in place, or appends one when none matches. A failed
     * write deletes all stores.
     */
    public static void updateRecord(ProtocolMessage p)
    {
        int recordId = -1;
        if ((recordId = findRecordId(p)) != -1)
        {
            byte[] data = null;
            try
            {
                recordStore =
                    RecordStore.openRecordStore("31", false);
                data = serializeItem(p);
                recordStore.setRecord(recordId, data, 0, data.length);
            }
            catch (Exception e)
            {
                deleteStores();
            }
            finally
            {
                AppCanvas.closeStore(recordStore);
            }
        }
        else
            saveItem(p);
    }

    /**
     * Deletes a contact's record, or a group's (kind 0) from store "30". Does nothing when no
     * record matches.
     */
    public static void deleteRecord(ProtocolMessage original)
    {
        int recordId = -1;
        if ((recordId = original.kind == 0 ? findGroupRecordId(original) : findRecordId(original)) != -1)
        {
            try
            {
                recordStore =
                    RecordStore.openRecordStore(original.kind == 0 ? "30" : "31", false);
                recordStore.deleteRecord(recordId);
            }
            catch (Exception e)
            {
                deleteStores();
            }
            finally
            {
                AppCanvas.closeStore(recordStore);
            }
        }
    }

    /**
     * Group record: groupId, then groupName. It uses the same close and rethrow pattern as
     * serializeItem.
     */
    public static synchronized byte[] serializeGroup(ProtocolMessage group)
    {
        try
        {
            try
            {
                bufferOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(bufferOut);
                dataOut.writeInt(group.groupId);
                dataOut.writeUTF(group.groupName);
                dataOut.flush();
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                if (bufferOut != null)
                    bufferOut.close();
                if (dataOut != null)
                    dataOut.close();
            }
            return bufferOut.toByteArray();
        }
        catch (Throwable t)
        {
            throw RosterList.<RuntimeException>throwUnchecked(t);
        }
    }

    /**
     * Returns null on a short or malformed record.
     */
    public static synchronized ProtocolMessage deserializeGroup(byte[] record)
    throws IOException
    {
        int groupId = -1;
        String groupName = "";
        try
        {
            bufferIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(bufferIn);
            groupId = dataIn.readInt();
            groupName = dataIn.readUTF();
            return new ProtocolMessage(groupName, groupId, false, 0);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (bufferIn != null)
                bufferIn.close();
            if (dataIn != null)
                dataIn.close();
        }
    }

    public boolean loadGroupsFromStore()
    {
        recordStore = null;
        recordEnum = null;
        try
        {
            recordStore = RecordStore.openRecordStore("30", false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement())
            {
                int recordId = recordEnum.nextRecordId();
                ProtocolMessage p = deserializeGroup(recordStore.getRecord(recordId));
                if (p != null)
                    insertItem(p, false, false);
                p = null;
            }
            recordEnum.rebuild();
            recordEnum.reset();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            AppCanvas.closeStore(recordStore);
        }
    }

    public static boolean saveGroup(ProtocolMessage group)
    {
        recordStore = null;
        byte[] data = null;
        try
        {
            data = serializeGroup(group);
            recordStore =
                RecordStore.openRecordStore("30", true);
            recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
            deleteStores();
            return false;
        }
        finally
        {
            AppCanvas.closeStore(recordStore);
        }
        return true;
    }

    /**
     * Matches on groupId; matchContacts false switches the static matcher over to that field.
     */
    public static int findGroupRecordId(ProtocolMessage original)
    {
        recordStore = null;
        try
        {
            recordStore =
                RecordStore.openRecordStore("30", false);
            RecordMatcher.matchContacts = false;
            RecordMatcher.groupId = original.groupId;
            RecordMatcher matcher = new RecordMatcher();
            RecordEnumeration recordEnum = recordStore.enumerateRecords(matcher, null, false);
            if (recordEnum.hasNextElement())
                return recordEnum.nextRecordId();
        }
        catch (Exception e) {}
        finally
        {
            AppCanvas.closeStore(recordStore);
        }
        return -1;
    }

    public static void updateGroup(ProtocolMessage group)
    {
        int recordId = -1;
        if ((recordId = findGroupRecordId(group)) != -1)
        {
            byte[] data = null;
            try
            {
                recordStore =
                    RecordStore.openRecordStore("30", false);
                data = serializeGroup(group);
                recordStore.setRecord(recordId, data, 0, data.length);
            }
            catch (Exception e)
            {
                deleteStores();
            }
            finally
            {
                AppCanvas.closeStore(recordStore);
            }
        }
        else
            saveGroup(group);
    }

    /**
     * Each store is deleted in its own try, so a missing one doesn't stop the others.
     */
    public static void deleteStores()
    {
        try
        {
            RecordStore.deleteRecordStore("32");
        }
        catch (Exception e) {}
        try
        {
            RecordStore.deleteRecordStore("30");
        }
        catch (Exception e) {}
        try
        {
            RecordStore.deleteRecordStore("31");
        }
        catch (Exception e) {}
    }
    /**
     * Worker loop. It sleeps in wait() until restartScroll notifies, then polls every 500 ms until
     * the selection stays the same across one sleep, so fast key repeats start no scroll. An item
     * with no status text, or with one that fits textClipWidth, gets startScroll(false); a longer one
     * gets startScroll(true). Exceptions are swallowed so the loop keeps running.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                synchronized (this)
                {
                    wait();
                }
                int last = getSelected();
                stopScroll();
                while (true)
                {
                    Thread.sleep(500);
                    if (getSelected() == last)
                    {
                        if (getItem(getSelected()).statusText == null)
                        {
                            startScroll(false);
                            break;
                        }
                        else
                        {
                            if (AppCanvas.smallFont.stringWidth(
                                        getItem(getSelected()).statusText) <= textClipWidth)
                            {
                                startScroll(false);
                                break;
                            }
                            else
                                startScroll(true);
                            break;
                        }
                    }
                    last = getSelected();
                }
            }
            catch (Exception e) {}
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
