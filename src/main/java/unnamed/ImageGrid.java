/*
 * Shows stored emoticons as a scrollable grid of thumbnails and keeps them in record stores and a
 * shared memory cache. Each emoticon is one record in a store named "e" plus its title, and each
 * of its space-separated keys gets an alias record in a store named "e" plus the key, which points
 * back at the title. reloadImages fills words (titles, in grid order) and phrases (alias keys)
 * from the stores, getImage resolves a key through the cache and then the stores, and findMatches
 * scans text for known words and phrases. paint draws the visible rows and, while images are
 * missing, wakes this thread so it refreshes the owner shortly after; the move and page methods
 * keep cursor and page in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class ImageGrid extends Thread
{
    private AppCanvas owner;

    /**
     * 1-based index into words of the highlighted cell; it can point past the last word, and then
     * getSelectedWord gives an empty string.
     */
    private int cursor = 1;
    /**
     * 1-based number of the grid row shown at the top, counted in whole rows of columns words;
     * page 3 with 5 columns starts the screen at word 11.
     */
    private int page = 1;

    /**
     * Titles of full records, in the order the stores were listed; a word's position plus one is
     * its grid index.
     */
    public static Vector words = new Vector();

    /**
     * Alias keys, each naming a store whose record points at a full record's title.
     */
    public static Vector phrases = new Vector();

    /**
     * Maps a title to its ImageItem and an alias key to the title String; getImage tells the two
     * apart by type.
     */
    public static Hashtable cache = new Hashtable();

    /**
     * One cell on each side is left as margin: a 240-pixel width with cellSize 24 gives 10 - 2 = 8
     * columns.
     */
    public static int columns = 0;

    /**
     * Computed like columns, from screenHeight.
     */
    public static int rows = 0;

    /**
     * Three pixels of gap per thumbnail; the cursor frame drawn two and three pixels outside the
     * thumbnail fits in it. Example: emoticonSize 21 gives 24.
     */
    public static int cellSize = AppCanvas.emoticonSize + 3;

    /**
     * Shared by serialize and deserialize, which are static synchronized so only one thread uses
     * these streams at a time.
     */
    private static ByteArrayInputStream byteIn = null;
    private static DataInputStream dataIn = null;
    private static ByteArrayOutputStream byteOut = null;
    private static DataOutputStream dataOut = null;
    /**
     * Shared by saveToStore and loadFromStore, which both guard it with lock.
     */
    private static RecordStore store = null;

    private final static Object lock = new Object();

    public String label = null;

    public ImageGrid(AppCanvas owner)
    {
        this.owner = owner;

        // columns and rows are static, so each new grid resets them for every instance, using
        // whatever cellSize holds now.
        columns = (AppCanvas.screenWidth / cellSize) - 2;
        rows = (AppCanvas.screenHeight / cellSize) - 2;
    }

    /**
     * Call after emoticonSize changes, since the constructor does not refresh cellSize.
     */
    public static void recalculateLayout()
    {
        cellSize = AppCanvas.emoticonSize + 3;

        columns = (AppCanvas.screenWidth / cellSize) - 2;
        rows = (AppCanvas.screenHeight / cellSize) - 2;
    }

    /**
     * Loads the emoticon set kept in the "e" record stores: the title of each full record goes to
     * words (the picker's keys), the key of each alias record to phrases. The memory cache is
     * dropped, so each image is read again from its store (or fetched) when drawn.
     */
    public static void reloadImages()
    {
        synchronized (cache)
        {
            cache.clear();
        }
        recalculateLayout();

        Vector titles = new Vector();
        Vector aliases = new Vector();
        String[] stores = RecordStore.listRecordStores();

        // listRecordStores returns null when the suite has no stores.
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            if (stores[i].startsWith("e"))
            {
                // The "e" prefix is stripped here because loadFromStore adds it back.
                ImageItem item = loadFromStore(stores[i].substring(1));

                // A record with an image is a full record and one without is an alias; a store
                // that can't be read gives null and is skipped.
                if (item != null && item.icon != null)
                {
                    titles.addElement(item.title);
                }
                else if (item != null)
                {
                    aliases.addElement(stores[i].substring(1));
                }
            }
        }

        // The new lists are built first and swapped in under both locks, taken words then phrases
        // as in findMatches, so a reader never sees a half-filled list.
        synchronized (words)
        {
            synchronized (phrases)
            {
                words.removeAllElements();
                phrases.removeAllElements();

                for (int i = 0; i < titles.size(); i++)
                {
                    words.addElement(titles.elementAt(i));
                }

                for (int i = 0; i < aliases.size(); i++)
                {
                    phrases.addElement(aliases.elementAt(i));
                }
            }
        }
    }

    /**
     * Walks text one position at a time; at each, the first word in list order that starts there
     * wins, else the first phrase, and the scan jumps past it. Matches are joined with single
     * spaces, a match already occurring anywhere in the result is left out, and null means nothing
     * matched. Example: words ["smile"] and text "a smile smile" give "smile".
     */
    public String findMatches(String text)
    {
        synchronized (words)
        {
            synchronized (phrases)
            {
                String res = null;
                boolean found = false;

                for (int i = 0; i < text.length(); i++)
                {
                    found = false;

                    for (int j = 0; j < words.size(); j++)
                    {
                        String word = words.elementAt(j).toString();

                        if (text.startsWith(word, i))
                        {
                            if (res == null)
                            {
                                res = word;
                            }
                            else
                            {
                                if (res.indexOf(word) < 0)
                                {
                                    res = res.concat(" " + word);
                                }
                            }

                            // Minus one because the loop's own i++ completes the skip.
                            i += word.length() - 1;

                            found = true;

                            break;
                        }
                    }

                    // Phrases are tried only where no word matched, so a word wins over a phrase
                    // starting at the same place.
                    if (!found)
                    {
                        for (int j = 0; j < phrases.size(); j++)
                        {
                            String phrase = phrases.elementAt(j).toString();

                            if (text.startsWith(phrase, i))
                            {
                                if (res == null)
                                {
                                    res = phrase;
                                }
                                else
                                {
                                    if (res.indexOf(phrase) < 0)
                                    {
                                        res = res.concat(" " + phrase);
                                    }
                                }

                                i += phrase.length() - 1;

                                break;
                            }
                        }
                    }
                }

                return res;
            }
        }
    }

    /**
     * cursor is 1-based, so word n sits at element n - 1; a cursor past the end gives an empty
     * string instead of throwing.
     */
    public synchronized String getSelectedWord()
    {
        if ((cursor - 1) > (words.size() - 1))
        {
            return "";
        }

        return words.elementAt(cursor - 1).toString();
    }

    /**
     * Drops the memory cache and deletes every store whose name starts with "e"; a store that
     * fails to delete is skipped. Returns false only when listing throws, which includes having no
     * stores at all, since listRecordStores then gives null.
     */
    public static boolean clearStores()
    {
        cache.clear();

        try
        {
            String[] stores = RecordStore.listRecordStores();

            for (int i = 0; i < stores.length; i++)
            {
                if (stores[i].startsWith("e"))
                {
                    try
                    {
                        RecordStore.deleteRecordStore(stores[i].toString());
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Layout: an int flag, then title and subtitle as modified UTF-8, and for flag 1 also hint,
     * the image length and its bytes. Any write failure, such as writeUTF on a null string, yields
     * null.
     */
    public static synchronized byte[] serialize(ImageItem item, byte[] image)
    {
        try
        {
            try
            {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                // The flag follows item.icon, not image, so image must be non-null whenever icon
                // is.
                if (item.icon != null)
                {
                    dataOut.writeInt(1);

                    dataOut.writeUTF(item.title);
                    dataOut.writeUTF(item.subtitle);
                    dataOut.writeUTF(item.hint);

                    int size = image.length;

                    dataOut.writeInt(size);

                    dataOut.write(image);
                }
                else
                {
                    dataOut.writeInt(0);
                    dataOut.writeUTF(item.title);
                    dataOut.writeUTF(item.subtitle);
                }

                dataOut.flush();
            }
            catch (Exception e)
            {

                return null;
            }
            finally
            {
                if (byteOut != null)
                {
                    byteOut.close();
                }

                if (dataOut != null)
                {
                    dataOut.close();
                }
            }

            // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable here.
            return byteOut.toByteArray();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the layout written by serialize: flag 0 gives an alias item with title and subtitle
     * only, any other flag a full item whose icon is decoded from the stored bytes. Truncated data
     * or bytes that do not decode as an image give null.
     */
    public static synchronized ImageItem deserialize(byte[] bytes)
    {
        ImageItem item = null;

        try
        {
            try
            {
                byteIn = new ByteArrayInputStream(bytes);
                dataIn = new DataInputStream(byteIn);

                item = new ImageItem();

                int type = dataIn.readInt();

                if (type == 0)
                {
                    item.title = dataIn.readUTF();
                    item.subtitle = dataIn.readUTF();
                }
                else
                {
                    item.title = dataIn.readUTF();
                    item.subtitle = dataIn.readUTF();
                    item.hint = dataIn.readUTF();

                    int size = dataIn.readInt();
                    byte[] imageData = new byte[size];

                    dataIn.read(imageData, 0, size);

                    item.icon = Image.createImage(imageData, 0, size);
                }
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                if (byteIn != null)
                {
                    byteIn.close();
                }

                if (dataIn != null)
                {
                    dataIn.close();
                }
            }

            return item;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Full records (imageData non-null) go to store "e" + title; alias records go to "e" + key.
     * Returns false when the store is full, after wiping all stores, or when the item can't be
     * serialized; other failures are ignored and still return true.
     */
    private static boolean saveToStore(String title, String key, String hint, byte[] imageData)
    {
        synchronized (lock)
        {
            store = null;
            ImageItem item = null;
            byte[] record = null;

            try
            {
                // Alias records carry no image data
                Image img = (imageData != null) ? Image.createImage(imageData, 0, imageData.length) : null;

                item = new ImageItem(title, key, hint, img);

                record = serialize(item, imageData);

                // A null title, key or hint can't be written: nothing is stored.
                if (record == null)
                {
                    return false;
                }

                store = RecordStore.openRecordStore("e" + ((imageData != null) ? title : key), true);

                // Each emoticon store holds a single record: a new store gets it as its first
                // record, and later saves overwrite record 1 in place.
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(record, 0, record.length);
                }
                else
                {
                    store.setRecord(1, record, 0, record.length);
                }

                return true;
            }
            catch (RecordStoreFullException e)
            {
                // A full store wipes every emoticon store and the cache, so later lookups find
                // nothing and images must be fetched again.
                clearStores();

                return false;
            }
            catch (Exception e)
            {
            }
            finally
            {
                AppCanvas.closeStore(store);
            }

            // Reached only when an exception other than a full store was swallowed.
            return true;
        }
    }

    /**
     * Registers a new emoticon unless getImage already finds its title. The trimmed key is split
     * on single spaces; each part is mapped to the title in the cache and saved as an alias record
     * before the full record is cached and saved. Example: key " :) :-) " gives aliases ":)" and
     * ":-)". imageData must be non-null. If an alias save fails the method stops, so the full
     * record is neither cached nor saved.
     */
    public static void addImage(String title, String key, String hint, byte[] imageData)
    {
        synchronized (cache)
        {
            int start = 0, end = 0;

            if (key != null)
            {
                key = key.trim();
            }

            if (getImage(title) == null)
            {
                if (key != null)
                {
                    while (start < key.length())
                    {
                        end = key.indexOf(" ", start);

                        if (end == -1)
                        {
                            end = key.length();
                        }

                        String keyPart = key.substring(start, end);

                        cache.put(keyPart, title);

                        if (!saveToStore(title, keyPart, null, null))
                        {
                            return;
                        }

                        start = end + 1;
                    }
                }

                Image img = Image.createImage(imageData, 0, imageData.length);

                cache.put(title, new ImageItem(title, key, hint, img));

                if (!saveToStore(title, key, hint, imageData))
                {
                    return;
                }
            }
        }
    }

    /**
     * Caches img under term in memory only, with hint "not found"; while it stays cached, getImage
     * returns it and paint does not request term again (for a non-null img), until reloadImages or
     * clearStores clears the cache.
     */
    public static void addPlaceholder(String term, Image img)
    {
        synchronized (cache)
        {
            cache.put(term, new ImageItem(term, null, "not found", img));
        }
    }

    /**
     * Opens "e" + key without creating it and decodes record 1; a missing store, missing record or
     * undecodable data all give null.
     */
    public static ImageItem loadFromStore(String key)
    {
        synchronized (lock)
        {
            store = null;

            try
            {
                store = RecordStore.openRecordStore("e" + key, false);

                return deserialize(store.getRecord(1));
            }
            catch (Exception e)
            {
            }
            finally
            {
                AppCanvas.closeStore(store);
            }

            return null;
        }
    }

    /**
     * Looks in the cache first, following an alias String to its title's entry. On a miss it reads
     * the store for key: a full record is cached under key, while an alias record leads to a
     * second read of the store named by its title. The full item's subtitle is then split on
     * spaces and each part cached as an alias of the title, so later lookups by those keys skip
     * the stores. Returns null when neither cache nor stores know key.
     */
    public static ImageItem getImage(String key)
    {
        synchronized (cache)
        {
            if (cache.containsKey(key))
            {
                if (!(cache.get(key) instanceof String))
                {
                    return (ImageItem)cache.get(key);
                }
                else
                {
                    key = cache.get(key).toString();
                }

                // The title's own entry may be absent, which gives null.
                return (ImageItem)cache.get(key);
            }

            ImageItem item = loadFromStore(key);

            if (item != null)
            {
                if (item.icon != null)
                {
                    cache.put(key, item);

                    // With no subtitle there are no aliases to register, and the item just cached
                    // under key is returned as is.
                    if ((item.subtitle == null) || (item.subtitle.length() == 0))
                    {
                        return item;
                    }
                }
                else
                {
                    item = loadFromStore(item.title);

                    // The alias outlived its full record (its save failed): asked for again.
                    if (item == null)
                    {
                        return null;
                    }

                    cache.put(item.title, item);
                }

                int start = 0;
                int end = 0;

                while (start < item.subtitle.length())
                {
                    end = item.subtitle.indexOf(" ", start);

                    if (end == -1)
                    {
                        end = item.subtitle.length();
                    }

                    String keyPart = item.subtitle.substring(start, end);

                    cache.put(keyPart, item.title);

                    start = end + 1;
                }

                // Read back from the cache, so the caller gets the entry stored under the title.
                return (ImageItem)cache.get(item.title);
            }
        }

        return null;
    }

    /**
     * Draws rows rows of columns cells starting at word (page - 1) * columns + 1, centred on
     * screen, with dotted frames for cells without an image and a double frame around the cursor
     * cell. The cursor's image and its "[hint] title" label are repeated below the grid, and
     * arrows show when rows exist above or below.
     */
    public void paint(Graphics g)
    {
        synchronized (words)
        {
            String selectedLabel = null;

            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            int cellX = (AppCanvas.screenWidth - (columns * cellSize)) / 2;

            int startX = cellX;
            int startY = (AppCanvas.contentHeight - (rows * cellSize)) / 2;
            int cellY = startY;

            UiDrawing.drawFrame(g, 0, 0, 2, AppCanvas.screenWidth, AppCanvas.screenHeight);

            boolean loadingPage = false;
            int currentPage = page;

            int currentIndex = 1;

            Image img = null;

            boolean drawBorder = true;

            ImageItem item = null;

            for (int row = 1; row <= rows; row++)
            {
                for (int column = 1; column <= columns; column++)
                {
                    // Example: 5 columns, page 2, third row, column 4: currentPage is 4, so the
                    // index is 15 + 4 = 19.
                    currentIndex = ((currentPage - 1) * columns) + column;

                    // After the first cell whose image is not cached yet, lookups stop for the
                    // rest of this paint, so each repaint costs at most one store read or request;
                    // the remaining cells show dotted frames until later repaints.
                    if (((currentIndex <= words.size())) && (loadingPage == false))
                    {
                        if (!cache.containsKey(words.elementAt(currentIndex - 1).toString()))
                        {
                            loadingPage = true;
                        }

                        item = getImage(words.elementAt(currentIndex - 1).toString());

                        if (item != null)
                        {
                            img = item.icon;
                        }

                        // A cached item without an image, or a lookup that found nothing, makes
                        // the owner request the image by title.
                        if (img != null)
                        {
                            g.drawImage(img, cellX, cellY, Graphics.TOP | Graphics.LEFT);

                            drawBorder = false;
                        }
                        else
                        {
                            if (currentIndex <= words.size())
                            {
                                owner.requestImage(words.elementAt(currentIndex - 1).toString());

                                loadingPage = true;
                            }
                        }
                    }

                    if (drawBorder)
                    {
                        g.setColor(UiDrawing.getIntResource(70));

                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(cellX, cellY, AppCanvas.emoticonSize, AppCanvas.emoticonSize);
                        g.setStrokeStyle(Graphics.SOLID);
                    }

                    // Reset for each cell so only cells that drew an image skip the dotted frame.
                    drawBorder = true;

                    if (cursor == currentIndex)
                    {
                        g.setColor(UiDrawing.getIntResource(71));

                        g.drawRect(cellX - 2, cellY - 2, cellSize, cellSize);

                        g.drawRect(cellX - 3, cellY - 3, cellSize + 2, cellSize + 2);

                        if (img != null)
                        {
                            // The selected image is drawn again in the strip below the grid,
                            // aligned with the first column.
                            g.drawImage(img, startX, (rows * cellSize) + 12, Graphics.TOP | Graphics.LEFT);
                        }

                        if (item != null)
                        {
                            selectedLabel = "[" + AppCanvas.truncateToWidth(item.hint, AppCanvas.screenWidth / 2, g) + "] " + item.title;
                        }

                        if (item != null)
                        {
                            selectedLabel = "[" + AppCanvas.truncateToWidth(item.hint, AppCanvas.screenWidth / 2, g) + "] " + item.title;
                        }
                    }

                    img = null;

                    cellX += cellSize;

                    item = null;
                }

                currentPage += 1;

                cellY += cellSize;
                cellX = startX;
            }

            if (selectedLabel != null)
            {
                g.setColor(UiDrawing.getIntResource(69));

                // The label sits right of that copy, one cell in from startX, and is cut to the
                // width that remains.
                selectedLabel = AppCanvas.truncateToWidth(selectedLabel, (AppCanvas.screenWidth - startX) - cellSize - 2, g);

                g.drawString(selectedLabel, startX + cellSize, (rows * cellSize) + 12, Graphics.TOP | Graphics.LEFT);
            }

            if (page > 1)
            {
                UiDrawing.drawScrollUpIcon(g, startX + (columns * cellSize), startY);
            }

            // Shows the down arrow when words remain past the last visible row: 5 columns, 4 rows,
            // page 1 and 25 words give 0 + 20 < 25.
            if (((page - 1) * columns) + ((rows * columns)) < words.size())
            {
                UiDrawing.drawScrollDownIcon(g, startX + (columns * cellSize), (rows * cellSize));
            }

            cellX = 0;

            UiDrawing.drawCornerDots(g, 0, 0, 2, AppCanvas.screenWidth, AppCanvas.screenHeight);

            if (loadingPage)
            {
                // Wake the loader thread to refresh once missing images arrive
                synchronized (this)
                {
                    try
                    {
                        this.notify();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            cellY = 0;
        }
    }

    /**
     * The cursor is in the top visible row when cursor <= page * columns; there it moves up a row
     * and scrolls, unless page is 1. Example: 5 columns, page 2, cursor 8 give cursor 3 and page
     * 1. Returns false when nothing moved.
     */
    public boolean moveUp()
    {
        synchronized (this)
        {
            if (page * columns >= cursor)
            {
                if (page == 1)
                {
                    return false;
                }

                cursor -= columns;
                page -= 1;
            }
            else
            {
                cursor -= columns;
            }

            return true;
        }
    }

    /**
     * Above the last visible row, that is when cursor <= (page + rows - 2) * columns, the cursor
     * moves a row down without scrolling. From the last visible row it moves and scrolls only when
     * that row's last index, (page + rows - 1) * columns, is within words. Example: 5 columns, 4
     * rows, page 1, 22 words, cursor 18: 15 < 18 and 20 <= 22, so cursor 23 and page 2.
     */
    public boolean moveDown()
    {
        synchronized (this)
        {
            if ((page + rows - 2) * columns >= cursor)
            {
                cursor += columns;
            }
            else if ((page + rows - 1) * columns <= words.size())
            {
                cursor += columns;
                page += 1;
            }
            else
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Inside a row the cursor steps right without checking words. At the last column it wraps to
     * the next row's first cell only when words remain after it, scrolling one row when that cell
     * is below the visible rows. Example: 5 columns, 4 rows, page 1, 30 words, cursor 20 give
     * cursor 21 and page 2.
     */
    public boolean moveRight()
    {
        synchronized (this)
        {
            if (cursor % columns == 0)
            {
                if (cursor >= words.size())
                {
                    return false;
                }

                cursor += 1;

                if ((page + rows - 1) * columns < cursor)
                {
                    page += 1;
                }
            }
            else
            {
                cursor += 1;
            }

            return true;
        }
    }

    /**
     * At the first column (cursor % columns == 1) the cursor wraps to the previous row's last
     * cell, except at cursor 1, and scrolls up when that cell is above the top row. Example: 5
     * columns, page 3, cursor 11 give cursor 10, and 10 <= 10 gives page 2.
     */
    public boolean moveLeft()
    {
        synchronized (this)
        {
            if (cursor % columns == 1)
            {
                if (cursor <= 1)
                {
                    return false;
                }

                cursor -= 1;

                if ((page - 1) * columns >= cursor)
                {
                    page -= 1;
                }
            }
            else
            {
                cursor -= 1;
            }

            return true;
        }
    }

    /**
     * Scrolls by rows - 1 rows, so the old bottom row becomes the top one, and puts the cursor on
     * the new top row's first cell. Returns false when (page + rows - 1) * columns exceeds the
     * word count. Example: 5 columns, 4 rows, page 1, 50 words: 40 < 50, so page 4 and cursor 16.
     */
    public boolean nextPage()
    {
        synchronized (this)
        {
            if ((page + rows - 1) * columns > words.size())
            {
                return false;
            }

            if ((page + 2 * rows - 1) * columns < words.size())
            {
                page = page + rows - 1;

                cursor = ((page - 1) * columns) + 1;
            }
            else
            {
                page = UiDrawing.ceilDiv(words.size(), columns) - rows + 1;

                cursor = ((page - 1) * columns) + 1;
            }

            return true;
        }
    }

    /**
     * Scrolls back rows - 1 rows, clamping at page 1, and moves the cursor to the first cell of
     * the new top row; returns false when already at page 1. Example: 4 rows, 5 columns, page 5
     * give page 2 and cursor 6.
     */
    public boolean previousPage()
    {
        synchronized (this)
        {
            if (page == 1)
            {
                return false;
            }

            if (page - rows + 1 <= 1)
            {
                page = 1;
                cursor = 1;
            }
            else
            {
                page = page - rows + 1;

                cursor = ((page - 1) * columns) + 1;
            }

            return true;
        }
    }

    /**
     * Sleeps until paint notifies it, waits 100 ms so pending images can arrive, then asks the
     * owner to refresh with an argument chosen by AppCanvas.screen. The thread must be started for
     * paint's notify to have any effect.
     */
    public void run()
    {
        // running is never cleared, so the thread loops until the application ends; exceptions,
        // including interrupts, are swallowed.
        boolean running = true;

        while (running)
        {
            try
            {
                synchronized (this)
                {
                    this.wait();
                }

                Thread.sleep(100);

                if (AppCanvas.screen == 7)
                {
                    owner.refresh(2);
                }
                else
                {
                    owner.refresh(Integer.MAX_VALUE);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
