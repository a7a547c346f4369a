package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class ChatLines {
	/**
	 * Each element is one already-wrapped display line, drawn through its toString().
	 */
	public Vector lines;
	/**
	 * Inclusive index of the first line of the visible window; the scroll methods move it in step
	 * with bottomIndex.
	 */
	public int topIndex = 0;
	/**
	 * Inclusive index of the last line of the visible window; addMessage sets it to the newest
	 * line.
	 */
	public int bottomIndex = 0;
	/**
	 * Soft cap: addMessage trims toward this before wrapping, and caps the list at twice this
	 * afterwards.
	 */
	private final int maxLines = 50;
	private int type;	
	public String title = null;	
	private int state = 0;
	public ProtocolMessage entry = null;
	
	/**
	 * Computed once, when the class is initialised, from the canvas sizes; the inner area is inset
	 * 2 pixels on each side.
	 */
	public static int viewHeight = AppCanvas.chatHeight - 4;
	public static int viewWidth = AppCanvas.screenWidth - 4;
	
	/**
	 * SCROLL_UP anchors topIndex at the top edge and draws downward; SCROLL_DOWN anchors
	 * bottomIndex at the bottom edge and draws upward.
	 */
	public static int SCROLL_UP = 0;
	public static int SCROLL_DOWN = 1;
	public int scrollMode = SCROLL_UP;
	
	private int lineHeight;
	
	/**
	 * Pixel width one wrapped line may use; addMessage measures every segment against it in
	 * smallFont.
	 */
	private static final int contentWidth = viewWidth - 13;
	/**
	 * Added for each space the wrapper consumes, because spaces are never part of a measured
	 * segment.
	 */
	private static final int spaceWidth = AppCanvas.smallFont.stringWidth(" ");
	
	/**
	 * Scratch positions of this conversation, used by both paint() and addMessage() under its lock.
	 */
	private int scanPos = 0;
	private int tempPos = 0;
	private int drawY = 0;	
	
	/**
	 * Emoticon names split from the current message; addMessage rebuilds it on each call.
	 */
	private Vector emoticonList = new Vector();
	public static Vector lineCache = new Vector();
	public static int counter = 0;
	
	public ChatLines(ProtocolMessage entry, int type, String title, int state, AppCanvas canvas) {
		this.entry = entry;
		this.type = type;
		this.canvas = canvas;
		this.title = title;
		this.state = state;
		this.lines = new Vector();
		this.lineHeight = AppCanvas.fontHeight;
	}
	
	private AppCanvas canvas;
	private int drawIndex = 0;
	private int segType = 0;
	private int spaceIndex = -1;
	private int segWidth = 0;
	private int drawX = 0;
	private int color = 0;
	private boolean colorSet = false;
	
	// ----------------------------------------------------------------------------------------
	// paint()
	// ----------------------------------------------------------------------------------------
	
	public void paint(Graphics g) {
		synchronized (this){
		boolean imageLoading = false;
		// The frame is drawn before the clip is set, so the border stays outside the clipped text
		// area.
		UiDrawing.drawFrame(g, 0, (AppCanvas.chatTop), 2, AppCanvas.screenWidth, AppCanvas.chatBottom - AppCanvas.chatTop);
		g.setClip(2, AppCanvas.chatTop + 2, AppCanvas.screenWidth - 4, AppCanvas.chatBottom - AppCanvas.chatTop - 4);
		if (lines.size() > 0) {
			g.setFont(AppCanvas.smallFont);
			drawIndex = (scrollMode == SCROLL_UP ? topIndex    : bottomIndex);
			// In SCROLL_DOWN the first row drawn sits with its bottom on the view's bottom edge,
			// and rows that rise past the top are clipped.
			drawY     = (scrollMode == SCROLL_UP ? 2+AppCanvas.chatTop : 2+AppCanvas.chatTop+viewHeight-lineHeight);
			drawX = 0;
			colorSet = false;
			// Resource 112 is the default text colour; color always holds the current colour so
			// that placeholders can restore it.
			g.setColor(UiDrawing.getIntResource(112));
			color = g.getColor();
			while (scrollMode == SCROLL_UP ? drawIndex <= bottomIndex : drawIndex >= topIndex) {
				String lineText = lines.elementAt(drawIndex).toString();
				int i;
				scanPos = 0;
				tempPos = 0;
				drawX = 5;
				i = 0;
				
				// colour codes are wrapped in \u00a4, emoticon names in \u00b1
				int colorIndex = lineText.indexOf("\u00a4", scanPos);
			    int imageIndex = lineText.indexOf("\u00b1", scanPos);
			    while (i < lineText.length()) {
			    	int segType;
			    	// segType 0 means a colour mark comes next, 1 means an emoticon mark comes
			    	// next, and 2 means neither, so the rest of the line is plain text.
			    	if (colorIndex < 0) {
			    		if (imageIndex < 0)
			    			segType = 2;
						else
							segType = 1;
			    	} else if (imageIndex < 0) {
			    		segType = 0;
			    	} else {
			    		if (colorIndex > imageIndex) {
			    			segType = 1;
			    		} else if (imageIndex > colorIndex) {
			    			segType = 0;
			    		} else {
			    			segType = 2;
			    		}
			    	}
			    	scanPos = (segType == 0 ? colorIndex : 
			    						(segType == 1 ? imageIndex : lineText.length()));
			    	// Plain text up to the next mark is drawn in the current colour, and drawX
			    	// advances by its width.
			    	String segment = lineText.substring(i, scanPos);
			    	
			    	g.drawString(segment, drawX, drawY, 20);
			    	drawX = drawX + AppCanvas.smallFont.stringWidth(segment);
			    	
			    	i = scanPos;
			    	
			    	if (segType == 0) {
			    		if (colorSet) {
			    			color = UiDrawing.getIntResource(112);
			    			g.setColor(color);
			    			colorSet = false;
			    		} else {
			    			scanPos = lineText.indexOf("\u00a4", colorIndex + 1);
			    			color = Integer.parseInt(lineText.substring(colorIndex + 1, scanPos));
			    			g.setColor(color);
			    			colorSet = true;
			    		}
			    		// Resumes after the closing mark of the colour number, or after the single
			    		// reset mark.
			    		i = scanPos + 1;
			    	} else if (segType == 1) {
			    		tempPos = lineText.indexOf("\u00b1", scanPos + 1);
			    		String emoticon = lineText.substring(scanPos + 1, tempPos);
			    		// Mode 1 draws icons; any other mode draws the emoticon name as plain
			    		// text.
			    		if (AppCanvas.emoticonMode == 1) {
			    			if (ImageGrid.cache.containsKey(emoticon)) {
			    				g.drawImage(ImageGrid.getImage(emoticon).icon, drawX, drawY, Graphics.LEFT | Graphics.TOP);
				    			
				    		} else {
				    			// Only the first uncached emoticon in a paint calls getImage.
				    			// Later uncached ones get the dotted placeholder straight away, so
				    			// at most one lookup happens per paint.
				    			if (!imageLoading) {
				    				imageLoading = true;
				    				ImageItem image;
				    				if ((image = ImageGrid.getImage(emoticon)) != null) {
				    					g.drawImage(image.icon, drawX, drawY, Graphics.LEFT | Graphics.TOP);
				    				} else {
				    					// Draws a dotted emoticonSize square, then restores the
				    					// colour and stroke so that following text is unaffected,
				    					// and asks the canvas for the image.
				    					g.setColor(UiDrawing.getIntResource(113));
					    				g.setStrokeStyle(Graphics.DOTTED);
					    				g.drawRect(drawX, drawY, AppCanvas.emoticonSize, AppCanvas.emoticonSize);
					    				g.setColor(color);
					    				g.setStrokeStyle(Graphics.SOLID);
					    				canvas.requestImage(emoticon);
				    				}
				    			} else {
				    				g.setColor(UiDrawing.getIntResource(113));
				    				g.setStrokeStyle(Graphics.DOTTED);
				    				g.drawRect(drawX, drawY, AppCanvas.emoticonSize, AppCanvas.emoticonSize);
				    				g.setColor(color);
				    				g.setStrokeStyle(Graphics.SOLID);
				    			}
				    		}
			    			// An icon or placeholder takes emoticonSize plus a 1-pixel gap, the
			    			// same width addMessage reserved for it.
			    			drawX = drawX + AppCanvas.emoticonSize + 1;
			    		} else {
			    			g.drawString(emoticon, drawX, drawY, 20);
			    			drawX += AppCanvas.smallFont.stringWidth(emoticon);
			    		}
			    		i = tempPos + 1;
			    	}
			    	// Stops before searching past the end when the line ends on a mark.
			    	if (i >= lineText.length()) {
			    		break;
			    	}
			    	imageIndex = lineText.indexOf("\u00b1", i);
			    	colorIndex = lineText.indexOf("\u00a4", i);
			    }
			    if (scrollMode == SCROLL_UP) {
			    	drawY += lineHeight;
			    	drawIndex++;
			    } else {
			    	drawY -= lineHeight;
			    	drawIndex--;
			    }
			}
			// Shows the up arrow when lines exist above the window, or, in bottom-anchored mode,
			// when the row after the top line, at the final drawY, would start above the inner top
			// edge.
			if (topIndex > 0 || (topIndex == 0 && scrollMode != SCROLL_UP && 
					drawY < AppCanvas.chatTop + 2)) {
				UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth - 2 - 12, AppCanvas.chatTop + 2);
			}
			// Mirror of the up-arrow test: lines exist below the window, or in top-anchored mode
			// the drawn rows ran past the inner bottom edge.
			if ( bottomIndex < lines.size() - 1  || (bottomIndex == (lines.size() - 1) && scrollMode != SCROLL_DOWN && 
					drawY > AppCanvas.chatTop + viewHeight + 2) ){
				UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - 2 - 12, AppCanvas.chatBottom - 2 - 12);
			}
		}
		UiDrawing.drawCornerDots(g, 0, (AppCanvas.chatTop), 2, AppCanvas.screenWidth, AppCanvas.chatBottom - AppCanvas.chatTop);
		// When a lookup was started during this paint, asks the canvas to refresh, passing
		// Integer.MAX_VALUE.
		if (imageLoading)
			canvas.refresh(Integer.MAX_VALUE);
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// getEntryName()
	// ----------------------------------------------------------------------------------------
	 
	public String getEntryName() {
		// The entry accessors return null or -1 when the conversation has no contact entry.
		return entry != null ?      entry.label : null;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getPresence()
	// ----------------------------------------------------------------------------------------
	 
	public int getPresence() {
		return entry != null ? entry.presence : -1;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getState()
	// ----------------------------------------------------------------------------------------
	 
	public int getState() {
		
		return state;	
	}
	
	// ----------------------------------------------------------------------------------------
	// setState()
	// ----------------------------------------------------------------------------------------
	 
	public void setState(int state) {
		this.state = state;
	}
	
	// ----------------------------------------------------------------------------------------
	// getContactId()
	// ----------------------------------------------------------------------------------------
	 
	public int getContactId() {
		return entry != null ? entry.contactId : -1;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getOwnHandle()
	// ----------------------------------------------------------------------------------------
	 
	public String getOwnHandle() {
		return entry != null ? entry.ownHandle : null;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getIm4Handle()
	// ----------------------------------------------------------------------------------------
	 
	public String getIm4Handle() {
		return entry != null ?      entry.im4Handle : null;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getIm1Handle()
	// ----------------------------------------------------------------------------------------
	 
	public String getIm1Handle() {
		return entry != null ?      entry.im1Handle : null;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getIm2Handle()
	// ----------------------------------------------------------------------------------------
	 
	public String getIm2Handle() {
		return entry != null ?      entry.im2Handle : null;	
	}
	
	// ----------------------------------------------------------------------------------------
	// getIm3Handle()
	// ----------------------------------------------------------------------------------------
	 
	public String getIm3Handle() {
		return entry != null ?      entry.im3Handle : null;	
	}
	
	/**
	 * Returns true only when the handle selected by fieldId equals fieldValue. Ids 1, 4, 5, 6 and
	 * 8 each select one handle, with the same mapping getFieldValue uses; any other id, a null
	 * entry, a null value or a null handle gives false.
	 */
	public boolean matchesField(int fieldId, String fieldValue) {
		boolean result = false;
		if ( (entry == null) || (fieldValue == null) ) {
			return result;
		}
		switch (fieldId) {
			case 1:
				result = (entry.ownHandle != null) && fieldValue.equals(entry.ownHandle);
				break;
			case 4:
				result = (entry.im1Handle != null) && fieldValue.equals(entry.im1Handle);
				break;
			case 5:
				result = (entry.im4Handle != null) && fieldValue.equals(entry.im4Handle);
				break;
			case 6:
				result = (entry.im2Handle != null) && fieldValue.equals(entry.im2Handle);
				break;
			case 8:
				result = (entry.im3Handle != null) && fieldValue.equals(entry.im3Handle);
				break;
		}
		return result;
	}
	
	// ----------------------------------------------------------------------------------------
	// getType()
	// ----------------------------------------------------------------------------------------
	
	public int getType() {
		return type;
	}
	
	public void setType(int t){
		type = t;
	}
	
	public void setTitle(String s){
		title = s;
	}
	
	/**
	 * Returns the handle selected by this conversation's type, using the same id mapping as
	 * matchesField, or null for any other type.
	 */
	public String getFieldValue() {
		String fieldValue = null;
		switch (type) {
			case 1:
				fieldValue = getOwnHandle();
				break;
			case 4:
				fieldValue = getIm1Handle();
				break;
			case 5:
				fieldValue = getIm4Handle();
				break;
			case 6:
				fieldValue = getIm2Handle();
				break;
			case 8:
				fieldValue = getIm3Handle();
				break;
		}
		return fieldValue;
	}
	
	/**
	 * Pixels already used on the line addMessage is building.
	 */
	private int usedWidth = 0;
	
	// ----------------------------------------------------------------------------------------
	// addMessage()
	// ----------------------------------------------------------------------------------------
	 
	public synchronized void addMessage(int colorIndex, String nick, String message, String emoticonNames, short classcode) {  
		// Also locks the Vector, so code synchronising on lines sees the list only between whole
		// messages.
		synchronized (lines) {
			// When the list holds more than 50 lines, removes the oldest one at a time, at most
			// 20, and stops once it is back at 50. For example, 55 lines lose 5.
			if (lines.size() > maxLines) {
				for(int i = 0; i < 20; i++){
					lines.removeElementAt(0);
					if (lines.size() <= maxLines) {
						break;
					}
				}
			}
			if (AppCanvas.emoticonMode == 0) {
				emoticonNames = null;
			}
			message = message.trim();
			usedWidth = 0;
			String marked;
			scanPos = 0;
			tempPos = 0;
			int position = 0;
			int markLength = 0;
			emoticonList = new Vector();
			int lineColor = -1;
			String text = message.replace('\u00a4', ' ');
			text = text.replace('\u00b1', ' ');
			// Messages with classcode 6 get no nick prefix; instead every wrapped line is enclosed
			// in its own colour run.
			if (classcode == 6) {
				lineColor = UiDrawing.nickColor(5);
			} else if (nick != null) {
				// The nick is cut to half the line width in bold and prefixed as a colour run.
				// markLength becomes the prefix length, so wrapping starts after it, while
				// usedWidth counts the nick's width. For example, colour 255 with "Bob: " gives a
				// prefix of 11 characters.
				nick = AppCanvas.truncateToWidth(nick, contentWidth / 2, AppCanvas.boldFont) + ": ";
				markLength = text.length();
				text = "\u00a4" + UiDrawing.nickColor(colorIndex) + "\u00a4" + nick + "\u00a4" + text;
				markLength = text.length() - markLength;
				usedWidth = AppCanvas.smallFont.stringWidth(nick);
			}
			if (emoticonNames != null && emoticonNames.length() > 0) {
				String names = emoticonNames.trim();
				String name;
				// split the emoticon names at spaces
				while (true) {
					// Splits at single spaces; repeated spaces yield empty names, which the
					// matching loop skips.
					tempPos = names.indexOf(" ", scanPos);
					if (tempPos <= 0) {
						name = names.substring(scanPos, names.length());
						emoticonList.addElement(name);
						break;
					} else {
						name = names.substring(scanPos, tempPos);
						emoticonList.addElement(name);
						scanPos = tempPos + 1;
						if (tempPos <= 0)
							break;
					}
				}
				// wrap every emoticon name found in the text in \u00b1 marks
		        for (int i = 0; i < text.length(); i++) {
		        	for (int j = 0; j < emoticonList.size(); j++) {
		        		name = emoticonList.elementAt(j).toString();
		        		if (name.length() > 0 && text.startsWith(name, i)) {
		        			marked = text.substring(0, i);
		        			marked = marked + "\u00b1" + name + "\u00b1" + text.substring(i + name.length(), text.length());
		        			// Skipping the inserted name makes the loop's increment land on the
		        			// closing mark, so a name is never wrapped twice. Names are tried in
		        			// list order, so an earlier name wins at the same position.
		        			i += name.length();
		        			text = marked;
		        			break;
		        		}
		        	}
		        }
			}
			// Wrapping starts after the prefix. markLength now marks the start of the line being
			// built, so the first emitted line includes the prefix.
			position = markLength;
			markLength = 0;
			scanPos = 0;
			tempPos = 0;
			spaceIndex = text.indexOf(" ", position);
			int emoticonIndex = text.indexOf("\u00b1", position);
			segType = 0;
			segWidth = 0;
			// Each pass takes the text up to the next space or emoticon mark, then handles that
			// boundary. segType uses the same 0/1/2 scheme as paint, with a space in place of a
			// colour mark.
			while (position < text.length()) {
				if (spaceIndex < 0) {
					if (emoticonIndex < 0) {
						segType = 2;
					} else {
						segType = 1;
					}
				} else if (emoticonIndex < 0) {
					segType = 0;
				} else {
					if (spaceIndex > emoticonIndex) {
						segType = 1;
					} else if (emoticonIndex > spaceIndex) {
						segType = 0;
					} else {
						segType = 2;
					}
				}
				scanPos = (segType == 0 ? spaceIndex : (segType == 1 ? emoticonIndex : text.length()));
				if (position < scanPos) {
					String segment = text.substring(position, scanPos);
					segWidth = AppCanvas.smallFont.stringWidth(segment);
					// A segment that fits joins the current line. One that fits only on its own
					// flushes the current line and starts the next. One wider than a whole line is
					// hard-broken.
					if (usedWidth + segWidth <= contentWidth) {
						usedWidth += segWidth;
						position = scanPos;
					} else if (segWidth <= contentWidth) {
						// Emits the text from markLength up to position as a line; with lineColor
						// set, the line is wrapped in its own colour mark and reset mark so that
						// paint restarts the colour on every line.
						if (lineColor != -1) {
							lines.addElement("\u00a4" + lineColor + "\u00a4" + text.substring(markLength, position) + "\u00a4");
						} else {
							lines.addElement(text.substring(markLength, position));
						}
						markLength = position;
						position = scanPos;
						usedWidth = segWidth;
					} else {
						// the word is wider than a line, break it where it fits
						do {
							int segStart = position;
							// Advances one character at a time until the piece would reach
							// contentWidth, emits it, and repeats while the rest is still too
							// wide; the remainder then starts the next line.
							for (; position < scanPos; position++) {
								if (AppCanvas.smallFont.stringWidth(text.substring(segStart, position + 1)) + usedWidth >= contentWidth) {
									break;
								}
							}
							if (lineColor != -1) {
								lines.addElement("\u00a4" + lineColor + "\u00a4" + text.substring(markLength, position) + "\u00a4");
							} else {
								lines.addElement(text.substring(markLength, position));
							}
							markLength = position;
							usedWidth = 0;  
						} while (AppCanvas.smallFont.stringWidth(text.substring(position, scanPos)) > contentWidth);
						usedWidth = AppCanvas.smallFont.stringWidth(text.substring(position, scanPos));
						markLength = position;
						position = scanPos;
					}
				}
				if (segType == 1){
					// An emoticon takes emoticonSize+1 pixels. position then jumps past its
					// closing mark.
					if (usedWidth + AppCanvas.emoticonSize + 1 < contentWidth) { 
						usedWidth += AppCanvas.emoticonSize + 1; 
					} else {
						if (lineColor != -1) {
							lines.addElement("\u00a4" + lineColor + "\u00a4" + text.substring(markLength, position) + "\u00a4");
						} else {
							lines.addElement(text.substring(markLength, position));
						}
						markLength = position;
						usedWidth = AppCanvas.emoticonSize + 1;
					}
					position = text.indexOf("\u00b1", scanPos + 1) + 1;
				}
				else if (segType == 0){
					// The space is consumed here, and its width is counted even when it begins a
					// new line.
					usedWidth += spaceWidth;
					position++;
				}
				// The remaining text is always emitted as the final line, and this is the loop's
				// only exit.
				if (segType == 2 || position >= text.length()) {	
					if (lineColor != -1) {
						lines.addElement("\u00a4" + lineColor + "\u00a4" + text.substring(markLength, text.length()) + "\u00a4");
					} else {
						lines.addElement(text.substring(markLength, text.length()));
					}
					break;
				}
				spaceIndex = text.indexOf(" ", position);
				emoticonIndex = text.indexOf("\u00b1", position);
			}
			// Hard cap of 100 lines, since one long message can add many lines after the earlier
			// trim.
			while (lines.size() > (maxLines * 2)) {
				lines.removeElementAt(0);
			}
			bottomIndex = lines.size() - 1; // bottom line
			// The window ends at the newest line and spans viewHeight/lineHeight+1 lines. For
			// example, with a height of 100 and a line height of 12, top is bottom-8, which gives
			// nine rows, the last one clipped. Short lists are drawn from the top; otherwise the
			// window is bottom-anchored.
			topIndex = bottomIndex - (viewHeight / lineHeight);
			if (topIndex < 0) {
				topIndex = 0;
				scrollMode = SCROLL_UP;
			} else {
				scrollMode = SCROLL_DOWN;
			}
		}
	}

	// ----------------------------------------------------------------------------------------
	// scrollUp()
	// ----------------------------------------------------------------------------------------
	 
	public boolean scrollUp() {
		// In SCROLL_DOWN the first call only switches to SCROLL_UP, re-anchoring the view at
		// topIndex without moving it; later calls move up one line until topIndex is 0. Returns
		// false only when there are no lines.
		synchronized (this) {
			if (lines.size() > 0) {
				if (topIndex > 0 && scrollMode == SCROLL_UP) {
					topIndex--;
					bottomIndex--;
				}
				scrollMode = SCROLL_UP;
				return true;
			} else {
				return false;
			}
		}
	}
	
	
	// ----------------------------------------------------------------------------------------
	// scrollDown()
	// ----------------------------------------------------------------------------------------
	 
	public boolean scrollDown() {
		// Moves down one line only when in SCROLL_DOWN and not already at the newest line. It then
		// sums the window's height, counting at least one line, and switches to SCROLL_DOWN once
		// that sum reaches viewHeight. For example, 9 lines at 12 pixels give 108, which switches;
		// 5 lines give 60 and stay top-anchored.
		synchronized (this) {
			int visibleHeight = 0; // height of the visible lines
			if (lines.size() > 0) {
				if (bottomIndex < lines.size() - 1  && scrollMode == SCROLL_DOWN) {
					topIndex++;
					bottomIndex++;
				}
				int i = topIndex;
				do {
					visibleHeight += lineHeight;
					i++;
				} while (i <= bottomIndex);
				if (visibleHeight >= viewHeight) {
					scrollMode = SCROLL_DOWN;
				}
				return true;
			} else {
				return false;
			}
		}
	}
}
