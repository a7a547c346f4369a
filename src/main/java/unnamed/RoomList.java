/*
 * Holds a scrolling list of Line rows and paints the part that fits in AppCanvas.contentHeight.
 * Type 1 rows are entries with text on the right, type 2 rows are wrapped information lines, and
 * type 3 rows are action rows recognised by their resource text. The view is topIndex..bottomIndex
 * plus offsetY, which is the number of pixels of the top row pushed above the frame.
 * computeVisibleEnd fills the view forward from topIndex, and computeVisibleStart fills it back
 * from bottomIndex; each navigation method fixes one end and then calls the matching method.
 * Stepping up onto an information line enters anchored mode, in which further up presses scroll
 * the view without moving selected. snapToEnd, snapToStart and paint lock rows so a half-updated
 * layout is never drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class RoomList {
	public static final Font font = AppCanvas.smallFont;
	/**
	 * Static and reassigned by every constructor to screenWidth - 8, so all instances share the
	 * latest value.
	 */
	public static int width = AppCanvas.screenWidth - 4;
	private static int textWidth = 0;
	private static int counterWidth = 0;
	
	public Vector rows;
	public boolean dirty = false;
	/**
	 * Set when the instance is created.
	 */
	public long createdTime = System.currentTimeMillis();
	
	/**
	 * -1 means nothing is selected yet; selectNext then starts at row 0.
	 */
	public int selected;
	
	/**
	 * -1 means not laid out; layout, selectNext or the snap methods set it before paint draws any
	 * row.
	 */
	public int topIndex = -1;
	public int bottomIndex = -1;
	/**
	 * Row used as the view's top while anchored; it is -1 whenever anchored is false.
	 */
	public int anchor;
	public boolean anchored;
	/** The list shows search results: the end of a page adds the search action rows. */
	public boolean searchMode;
	
	/**
	 * Pixels of the top row hidden above the frame; only computeVisibleStart makes it non-zero.
	 */
	private int offsetY;
	
	/**
	 * Font height plus 6. Every row gets this plus 4, and paint draws the dotted separator at
	 * lineHeight + 4 below a row's top.
	 */
	private static int lineHeight;
	
	public RoomList() {
		selected = -1;
		anchor = -1;
		anchored = false;
		offsetY = 0;
		
		lineHeight = AppCanvas.fontHeight + 6 ;
		rows = new Vector();
		width = AppCanvas.screenWidth - 4 - 4;
		
		// calculate width of text	
		int temp = width - 8 - 12;
		
		// Space for a right-hand counter is reserved by measuring "(25/25)". With screenWidth 240,
		// width is 232 and the name text gets 212 minus that measured width.
		counterWidth = AppCanvas.smallFont.stringWidth("(25/25)");
		temp -= counterWidth;
		
		textWidth = temp;
	}
	
	// information lines (type 2) are wrapped into several lines
	public void addRow(int type, String text, String rightText) {
		
		if (type == 2){
			// Each wrapped piece becomes its own type 2 row, so one information message can occupy
			// several rows.
			Vector pieces = UiDrawing.wrapText(text, font, width, " ,.!?:;", 5);
			for(int i=0; i<pieces.size(); i++) {
				Line line = new Line(type, String.valueOf(pieces.elementAt(i)), null);
				line.height = lineHeight + 4;
				rows.addElement(line);
			}
		}
		else {
			Line line = new Line(type, text, rightText);
			line.height = lineHeight + 4;
			
			rows.addElement(line);
		}
	}


	/**
	 * Walks forward from topIndex and stops at the first row whose bottom would reach
	 * contentHeight. That row still becomes bottomIndex even though it is cut off. With
	 * contentHeight 100, 30 px rows and topIndex 0, the heights run 30, 60, 90, and row 3 would
	 * reach 120, so bottomIndex is 3. offsetY is left untouched, so callers reset it first.
	 */
	public void computeVisibleEnd() {
		int height = 0;
		for(int i = topIndex; i < rows.size(); i++) {
			if ( height + ((Line)rows.elementAt(i)).height >= AppCanvas.contentHeight) {
				bottomIndex = i;
				break;
			}
			
			height += ((Line)rows.elementAt(i)).height;
			
			if (i == (rows.size() - 1)) {
				bottomIndex = i;
				break;
			}
			
		}
	}
	
	/**
	 * Walks back from bottomIndex until a row would overflow. That row becomes topIndex, and
	 * offsetY is the overflow plus 4, so the bottom row ends 4 px above the frame edge. With
	 * contentHeight 100, 30 px rows and bottomIndex 5, row 2 reaches 120, giving topIndex 2 and
	 * offsetY 24.
	 */
	public void computeVisibleStart() {
		int height = 0;
		for(int i = bottomIndex; i >= 0; i--) {
			if (height + ((Line)rows.elementAt(i)).height >= AppCanvas.contentHeight ) {
				offsetY = (height + ((Line)rows.elementAt(i)).height) - AppCanvas.contentHeight + 4;
				topIndex = i;
				break;
			}
			
			height += ((Line)rows.elementAt(i)).height;
			
			if (i == (0) ) {
				offsetY = 0;
				topIndex = i;
				break;
			}
		}
	}
	
	// true if the line at index fits in the view
	private boolean isVisible(int index) {
		// Rows strictly inside the view always count as visible. The top row counts only when
		// unshifted, and the bottom row counts only when the total height minus offsetY fits.
		if (rows.size() > 0) {	
			if (index == -1) {
				return false;
			}
			
			else if (index > topIndex && index < bottomIndex)
				return true;
			else if (index == topIndex && offsetY == 0) {
				return true;
			} else if (index == bottomIndex) {
				// Continuing the example, offsetY 24 with rows 2..5 gives -24 + 120 = 96, which
				// fits within 100, so row 5 counts as visible.
				int tempHeight = -offsetY;
				for (int i=topIndex; i <= bottomIndex; i++)
					tempHeight += ((Line)rows.elementAt(i)).height; 
					
				if (tempHeight > AppCanvas.contentHeight) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/** Lays the list out again from its first row. */
	public void layout() {
		topIndex = 0;
		offsetY = 0;
		computeVisibleEnd();
	}

	/** Shows the list with its first entry selected. */
	public void show() {
		selectFirstRow();
	}

	public Line getRow(int index) {
		return (Line)rows.elementAt(index);
	}

	public void selectFirstRow(){
		// Skips information rows. If every row is an information row, or there are none, selected
		// stays as it was.
		if (rows.size() > 0) {
			for (int i=0; i<rows.size(); i++){
				// information lines are not selectable
				if (((Line)rows.elementAt(i)).type != 2) {
					selected = i;
					break;
				}
			}
		}
	}

	public boolean selectNext() {
		if (rows.size() > 0) {
			// The first press lays the list out from the top and selects row 0, even when row 0 is
			// an information line.
			if (selected == -1) {
				offsetY = 0;
				topIndex = 0;
				selected = 0;
				computeVisibleEnd();
				return true;
			}
			if (isVisible(selected)) {
				// anchored mode
				if (anchored) {
					anchored = false;
					anchor = -1;
				}
				
				// There is no wrap at the end; false tells the caller the selection did not move.
				if (selected == rows.size() - 1) {
					return false;
				}
				
				// selected element is visible so simply increament selected
				selected++; 
				// A newly selected row that is hidden or cut off becomes the bottom row, scrolling
				// the view down.
				if (! isVisible(selected)) {
					bottomIndex = selected;
					computeVisibleStart();
				}
				
				
			}
			else {
				// scrolling down
				bottomIndex = selected;
				// The selected row was off screen. This computeVisibleStart result is then
				// replaced: the view is rebuilt forward so the selected row becomes the top row.
				computeVisibleStart();
				
				offsetY = 0;
				topIndex = selected;
				
				computeVisibleEnd();
			}
			return true;
		}
		return false;
	}

	public boolean selectPrevious() {
		// Needs an existing selection; unlike selectNext, it never starts one.
		if (rows.size() > 0 && selected != -1) {
		
			if (isVisible(selected)) {
				
				if (selected > 0) {
					// anchored mode
					if (anchored) {
						// While anchored, each press moves the view's top up one row and leaves
						// selected alone; at anchor 0 it returns false. Only selectNext, or
						// another branch of this method, clears the mode.
						if (anchor > 0) {
							anchor--;
							
							topIndex = anchor;
							
							offsetY = 0;
							computeVisibleEnd();
							return true;
						}
						else
							return false;
					}
					
					// check previous is an information line
					if (getRow(selected - 1).type == 2) {
						// Example: selected 4 with row 3 an information line gives anchor 3, and
						// the view top moves to row 3 if it was lower. selected stays 4, so the
						// information text scrolls into view rather than being selected.
						anchored = true;
						anchor = selected - 1;
						if (topIndex > anchor) {
							topIndex = anchor;
						}
						offsetY = 0;
						computeVisibleEnd();
						return true;
					}
					
					anchored = false;
					anchor = -1;
					
					// selected was visible so simply decreament selected
					selected--;
					// A row above a shifted or hidden top becomes the new top with no offset.
					if ( ! isVisible(selected)) {
						topIndex = selected;
						offsetY = 0;
						computeVisibleEnd();
					}
				}
				else
					return false;
			}
			else {
				// scrolling up
				bottomIndex = selected;
				// An off-screen selection is made the bottom row of the view.
				computeVisibleStart();
			}
			return true;
		}
		return false;
	}

	public void snapToEnd() {
		// Shares the rows lock with paint, so the layout is never drawn half-updated.
		// bottomIndex is the last laid-out row, not necessarily the last message; a list not laid
		// out yet is laid out from its first row.
		synchronized(rows) {
			// A list that was never laid out gets the forward layout first, so bottomIndex is
			// valid below.
			if (bottomIndex == -1) {
				layout();
			}
			if (selected != bottomIndex) {
				// First press: selects the last row in view and lays the view out backwards so
				// that row sits at the bottom.
				selected = bottomIndex;
				computeVisibleStart();
			}
			else {
				// When the last row in view is already selected, the view pages forward: that row
				// becomes the top, computeVisibleEnd finds a new bottom, and the backward pass
				// then places the new bottom at the frame edge.
				topIndex = bottomIndex;
				selected = bottomIndex;
				
				computeVisibleEnd();
	
				// Recompute view start
				selected = bottomIndex;
				computeVisibleStart();
			}
			
		}
	}

	public void snapToStart() {
		synchronized(rows) {
			if (topIndex == -1) {
				layout();
			}
			if (topIndex == 0) {
				// show entire list
				offsetY = 0;
				// At the top the selection goes to row 1, not row 0 (row 0 on a list of one row).
				if (selected != 1){
					// just scrolling up
					selected = Math.min(1, rows.size() - 1);
					// Rebuilds the bottom of the view with offsetY cleared, so the first row is
					// shown whole.
					computeVisibleEnd();
				}
			}
			else {
				// If the selection is not yet the top row in view, it moves there without
				// scrolling.
				if (selected != topIndex) {
					offsetY = 0;
					
					if (topIndex != 0)
						selected = topIndex;
					else
						selected = 1;
					
					computeVisibleEnd();
					
				}
				else {
					
					offsetY = 0;
					selected = topIndex;
					// Pages back one screen: the old top row becomes the bottom,
					// computeVisibleStart finds the new top, and the forward pass then lays out
					// from it with no offset.
					bottomIndex = topIndex;
					computeVisibleStart();
					if (topIndex != 0){
						selected = topIndex;
					}
					else {
						selected = 1;
					}

					computeVisibleEnd();
					
					
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		synchronized(rows) {
			Line line = null;
			UiDrawing.drawFrame(g, 0, AppCanvas.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - AppCanvas.headerHeight);
			
			// Drawing starts offsetY above the frame, so a shifted top row is drawn partly above
			// the frame.
			int x = 2, y = AppCanvas.headerHeight + 2 - offsetY;	
			
			int i = 0;
			// An empty or never-laid-out list draws only the frame and corner dots.
			if(rows.size() > 0 && topIndex >= 0) {
				for (i = topIndex; i <= bottomIndex; i++) {
					line = (Line)rows.elementAt(i);
					
					switch (line.type) {
					// Information rows get a full-width band with the text centred vertically;
					// they have no selected state.
					case 2:
						g.setColor(UiDrawing.getIntResource(100));
						g.fillRect(0, y , AppCanvas.screenWidth , line.height); 
						g.setColor(UiDrawing.getIntResource(101));
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
						
						g.drawString(line.text, x + 2, y + line.height/2 - AppCanvas.getFontHeight(g)/2 - 1, Graphics.TOP|Graphics.LEFT);
						break;
					// Entry rows show the selection fill, a sprite, the left text truncated to
					// textWidth and the right text aligned right, followed by a dotted separator.
					case 1:
						// check if this is the selected
						if (i == selected) {
							g.setColor(UiDrawing.getIntResource(106));
							g.fillRect(0, y , AppCanvas.screenWidth , line.height); 
						}
						
						UiDrawing.drawSpriteCell(g, 57, x + 2, y + line.height/2 - 6, Graphics.TOP|Graphics.LEFT);
						
						if (i == selected) {
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );
							g.setColor(UiDrawing.getIntResource(104));
						}
						else {
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
							g.setColor(UiDrawing.getIntResource(103));
						}
						
						g.drawString(AppCanvas.truncateToWidth(line.text, textWidth, g), x + 4 + 12, y + line.height/2 - AppCanvas.getFontHeight(g)/2 - 1,
								Graphics.TOP|Graphics.LEFT);
						
						// right text
						if (i == selected) {
							g.setColor(UiDrawing.getIntResource(134));
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );
						}
						else {
							g.setColor(UiDrawing.getIntResource(105));
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
						}
						

						
						g.drawString(line.rightText, AppCanvas.screenWidth - 2 -2 , 
								y + line.height/2 - AppCanvas.getFontHeight(g)/2 - 1, Graphics.RIGHT|Graphics.TOP);
						g.setColor(UiDrawing.getIntResource(125) );
						g.setStrokeStyle(Graphics.DOTTED);
						// y + 4 + lineHeight equals y + line.height, so the dotted line falls on
						// the boundary with the next row.
						g.drawLine(2, y + 4 + lineHeight, x + AppCanvas.screenWidth, y + 4 + lineHeight);
						g.setStrokeStyle(Graphics.SOLID);
						break;
						
					case 3:
						// Action rows with null text are skipped entirely, including the selection
						// fill.
						if (line.text != null) {
						// check if this is the selected
						if (i == selected) {
							g.setColor(UiDrawing.getIntResource(106));
							g.fillRect(0, y , AppCanvas.screenWidth , line.height);
							g.setColor(UiDrawing.getIntResource(135));
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );
						}
						else {
							g.setColor(UiDrawing.getIntResource(102));
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
						}
						// The row text is compared with string resources to choose its icon and
						// position. Text matching none of them gets only the fill and colour, with
						// nothing drawn.
						if ( line.text.equals(UiDrawing.getStringResource(195))) {
							g.drawString(UiDrawing.getStringResource(195), AppCanvas.screenWidth - 2 -2 - 12, y + line.height/2 - lineHeight/2 , Graphics.RIGHT|Graphics.TOP); 
							UiDrawing.drawSpriteCell(g, 48, AppCanvas.screenWidth - 2 - 2 - 12, y + line.height/2 - 6 , 
									Graphics.TOP | Graphics.LEFT);
							
							g.setColor(UiDrawing.getIntResource(125) );
							g.setStrokeStyle(Graphics.DOTTED);
							g.drawLine(2, y + 4 + lineHeight, AppCanvas.screenWidth , y + 4 + lineHeight);
							g.setStrokeStyle(Graphics.SOLID);
						}
						else if ( line.text.equals(UiDrawing.getStringResource(261)) ) {
							UiDrawing.drawSpriteCell(g, 51, 4, y + line.height/2 - 6, Graphics.TOP | Graphics.LEFT);
							g.drawString(UiDrawing.getStringResource(261), 18 , y + line.height/2 - lineHeight/2 - 1, Graphics.TOP | Graphics.LEFT);
							g.setColor(UiDrawing.getIntResource(125) );
							g.setStrokeStyle(Graphics.DOTTED);
							g.drawLine(2, y + 4 + lineHeight, AppCanvas.screenWidth , y + 4 + lineHeight);
							g.setStrokeStyle(Graphics.SOLID);
						}
						else if ( line.text.equals(UiDrawing.getStringResource(85)) ) {
							UiDrawing.drawSpriteCell(g, 50, 4 , y + line.height/2 - 6, Graphics.TOP | Graphics.LEFT);
							g.drawString(UiDrawing.getStringResource(85), 18, y + line.height/2 - lineHeight/2 - 1, Graphics.TOP | Graphics.LEFT);
						}
						else if ( line.text.equals(UiDrawing.getStringResource(207)) ) {
							UiDrawing.drawSpriteCell(g, 48, AppCanvas.screenWidth - 2 - 2 - 12, y + line.height/2 - 6, 
									Graphics.TOP | Graphics.LEFT);
							g.drawString(UiDrawing.getStringResource(207), AppCanvas.screenWidth - 2 - 4 - 12 , 
									y + line.height/2 - lineHeight/2 - 1, Graphics.RIGHT | Graphics.TOP);
						}
						else if ( line.text.equals(UiDrawing.getStringResource(231)) ) {
							UiDrawing.drawSpriteCell(g, 49, AppCanvas.screenWidth - 2 - 2 - 12, y + line.height/2 - 6, 
									Graphics.TOP | Graphics.LEFT);
							g.drawString(UiDrawing.getStringResource(231), AppCanvas.screenWidth - 2 - 4 - 12 , 
									y + line.height/2 - lineHeight/2 - 1, Graphics.RIGHT | Graphics.TOP);
						}
						else if ( line.text.equals(UiDrawing.getStringResource(306)) ) {
							g.drawString(UiDrawing.getStringResource(306), AppCanvas.screenWidth - 2 - 2 - 12, 
									y + line.height/2 - lineHeight/2 , Graphics.RIGHT | Graphics.TOP);
							UiDrawing.drawSpriteCell(g, 48, AppCanvas.screenWidth - 2 - 2 - 12, y + line.height/2 - 6 , 
									Graphics.TOP | Graphics.LEFT);
							
							g.setColor(UiDrawing.getIntResource(125) );
							g.setStrokeStyle(Graphics.DOTTED);
							g.drawLine(2, y + 4 + lineHeight, AppCanvas.screenWidth , y + 4 + lineHeight);
							g.setStrokeStyle(Graphics.SOLID);
						}
						
						}
						
					}
					
					// Advances by the row's own height, which is lineHeight + 4 for every row
					// addRow creates.
					y += line.height;
				}
				
				// check if more lines above
				if (topIndex != 0 || (topIndex == 0 && offsetY != 0)) {
					
					// Shown when rows lie above the view or the top row is shifted up.
					UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth - 2 - 12, 
							AppCanvas.headerHeight + 2);
				}
				
				// check if more lines below
				if (bottomIndex < rows.size() - 1 
						|| (bottomIndex == (rows.size() - 1) && !isVisible(bottomIndex))) {
					// Shown when rows lie past bottomIndex or the last row is cut off at the
					// bottom.
					UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - 2 - 12,
							AppCanvas.screenHeight - 2 - 12);
				}
				
			}
			UiDrawing.drawCornerDots(g, 0, AppCanvas.headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - AppCanvas.headerHeight);
		}
	}	
}
