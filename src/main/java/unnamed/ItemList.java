/*
 * Draws a drop-down style choice list of Token keys. When closed, a box shows the item at
 * savedIndex. When open, a column shows the rows from firstVisible to lastVisible, with the cursor
 * row highlighted. moveDown and moveUp shift the cursor and slide that window, wrapping from the
 * last item to the first and back, while updateFirstFromLast and updateLastFromFirst keep the
 * window at most PageView.visibleLines rows long. rememberSelection copies cursor into savedIndex,
 * and restoreSelection copies it back and rebuilds the window. drawItemBox records the box
 * position, which paint uses to place the open column.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

class ItemList {

    String caption;
    int x;
    int y;
    /**
     * Token entries; cursor, savedIndex, firstVisible and lastVisible are all indexes into this
     * Vector.
     */
    Vector items;
    /**
     * Item shown in the closed box and marked in the open column; RequestBuilder sends this item's
     * value with the request.
     */
    int savedIndex = 0;
    int cursor = 0;
    int columnWidth;
    /**
     * Inclusive bounds of the rows painted when open; both start at 0 until a move or
     * restoreSelection sets them.
     */
    int firstVisible = 0;
    int lastVisible = 0;
    int color; // FG color for item

    ItemList(String caption, int x, int y, int savedIndex, int columnWidth, Vector items, int color) {
		this.caption = caption;
		this.x = x;
		this.y = y;
		this.savedIndex = savedIndex;
		this.items = items;
		this.columnWidth = columnWidth;
		this.color = color;
    }

    /**
     * Draws the closed box showing the saved item.
     */
    public void drawItemBox(Graphics g, int left, int top, int right, int bottom, boolean focus){
        // Overwrites the constructor position, so paint opens the column at the box's current
        // place on screen.
        x = left;
		y = top;

		UiDrawing.drawBevelBorder(g, left, right, top, bottom, UiDrawing.getIntResource(52), UiDrawing.getIntResource(53));
	
		if ( focus) {
	    	UiDrawing.drawInsetFrame(g, left, right, top, bottom);
		}
	
		// Drop-down arrow sprite, 12 px wide, placed against the right edge and roughly centred on
		// one line height.
		UiDrawing.drawSpriteCell(g, 6, right - 2 - 12, top + PageView.lineHeight/2 - 6 + 1,
				Graphics.TOP | Graphics.LEFT);
	
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
		g.setColor(color);
		// Available text width leaves 4 px of padding and 12 px for the arrow sprite.
		g.drawString(AppCanvas.truncateToWidth(((Token)items.elementAt(savedIndex)).key, right - left - 4 - 12, g),
				left + 2, top + 1, Graphics.TOP|Graphics.LEFT);

    }


    public void paint(Graphics g) {
		int height = PageView.visibleLines * PageView.lineHeight;
		// The open column is right-aligned to the screen with a 4 px margin.
		int left = AppCanvas.screenWidth - columnWidth - 4;
		int top = 0;
		int right = left;
		int bottom;
		int rowTop = 0;
		int columnTop = 0;
	
		// When the whole list is shorter than the screen, the column opens at the box and is
		// lifted one row at a time until it ends above screenHeight + headerHeight - lineHeight.
		// With lineHeight 20, 5 items, y 200, screenHeight 240 and headerHeight 20, the loop stops
		// at rowsUp 4, giving rowTop 120.
		if ( items.size() * PageView.lineHeight < AppCanvas.screenHeight ) {
	    	int rowsUp = 0;
	    	while ( (y + items.size() * PageView.lineHeight - rowsUp * PageView.lineHeight) >= (AppCanvas.screenHeight + AppCanvas.headerHeight - PageView.lineHeight)) {
				rowsUp++;
	    	}

	    	
	    	rowTop = y - rowsUp * PageView.lineHeight;
		}
		else {
	    	// A list taller than the screen opens centred on the visible-lines height instead.
	    	rowTop = (AppCanvas.screenHeight/2 - height/2) + 2;
		}
	
		columnTop = rowTop;
		bottom = rowTop;
	
		for(int i = firstVisible; i <= lastVisible; i++) { 
	    if ( i == cursor) {
	    	g.setColor(UiDrawing.getIntResource(55));
	    }
	    else {
	    	g.setColor(UiDrawing.getIntResource(54));
	    }
	    g.fillRect(left, rowTop, columnWidth, PageView.lineHeight);
	    
	    
	    if ( i == cursor) {
	    	g.setColor(UiDrawing.getIntResource(56));
	    }
	    else {
	    	g.setColor(UiDrawing.getIntResource(57));
	    }
	    
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );

	    // Text starts 16 px in, leaving room for the saved-item sprite drawn at the row's left.
	    g.drawString(AppCanvas.truncateToWidth(((Token)items.elementAt(i)).key, columnWidth - 4 - PageView.lineHeight, g),  left + 4 + 12,
			 rowTop, Graphics.TOP | Graphics.LEFT);

	    if ( i == savedIndex ) {
		    // mark the saved item
		    UiDrawing.drawSpriteCell(g, 1, left + PageView.lineHeight/2 - 6 , rowTop + (PageView.lineHeight - 12)/2, Graphics.TOP | Graphics.LEFT);
	    }

	    rowTop += PageView.lineHeight;

		}
	
		
		System.out.println("firstVisible = "+firstVisible+" lastVisible = "+lastVisible);
		
		if (firstVisible != 0) {
			UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth - 2 - 13, columnTop);
		}
		// The down icon is placed on the last painted row, since rowTop has already moved past it.
		if (lastVisible != (items.size() - 1)) {	
			UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - 2 - 13, rowTop - 11);
		}
	
		/* outside frame */
		g.setColor(UiDrawing.getIntResource(58));
		// The frame height covers only the painted window, not the whole list.
		g.drawRect(left, columnTop, columnWidth, (lastVisible - firstVisible + 1) * PageView.lineHeight);
		
	
    }

    /**
     * Move the cursor down the list, looping if necessary.
     */
    public void moveDown() {
		// test if currently on last visible item
		if ( cursor == lastVisible) {
	    	// On the last item the window wraps to the top. With 10 items and 4 visible lines,
	    	// cursor 9 in window 6..9 becomes cursor 0 in window 0..3.
	    	if ( lastVisible == (items.size() - 1)) {
				firstVisible = 0;
				cursor = firstVisible;
				updateLastFromFirst();
	   	}
	   	else {
				// Otherwise the window slides down one row under the cursor: window 2..5 with
				// cursor 5 becomes window 3..6 with cursor 6.
				cursor++;
				lastVisible++;
				updateFirstFromLast();
	    	}
		}
		else {
	    cursor++;
		}	 
	
    }

    /**
     * Move up the list, looping if necessary.
     */
    public void moveUp() {
		// test if currently on first visible item
		if ( cursor == firstVisible) {
	    	// test if currently on first item
	    	if ( firstVisible == 0) {
	    		// Wrapping up from item 0 puts the cursor on the last item and makes it the
	    		// window's bottom row.
	    		cursor = items.size() - 1;
	    		lastVisible = cursor;
	    		updateFirstFromLast();
	    	}
	    	else {
	    		cursor--;
	    		firstVisible--;
	    		updateLastFromFirst();
	    	}
		}
		else {
	    	cursor--;
		}
	

    }

    /**
     * Remember selection.
     */
    public void rememberSelection() {
		synchronized (this) {
	    	savedIndex = cursor;
    	}
    }


    /**
     * Restore selection.  Correct visible lines.
     */
    public void restoreSelection() {
		cursor = savedIndex;

		// With visibleLines 4, savedIndex 2 gives window 0..3; savedIndex 6 makes the cursor the
		// bottom row, giving window 3..6.
		if ( cursor < PageView.visibleLines) {
	    // small list
	    firstVisible = 0;
	    updateLastFromFirst();
		}
		else {
	    // big list - make cursor bottom line
	    lastVisible = cursor;
	    updateFirstFromLast();

		}
	
	    
    }

    // Keep lastVisible constant
    private void updateFirstFromLast() {
		// Clamps at 0 so a window near the top never starts at a negative index.
		if ( lastVisible - (PageView.visibleLines - 1) <= 0) {
	    	firstVisible = 0;
		}
		else {
	    	firstVisible = lastVisible - (PageView.visibleLines - 1);
		}
    }
    
    // Keep firstVisible constant
    private void updateLastFromFirst() {
		// Clamps at the last item, so a short list shows all its items; an empty list leaves
		// lastVisible at -1.
		if ( firstVisible + (PageView.visibleLines - 1) >= items.size() - 1) {
	    	lastVisible = items.size() - 1;
		}
		else {
	    	lastVisible = firstVisible + (PageView.visibleLines - 1);
		}

    }
}
