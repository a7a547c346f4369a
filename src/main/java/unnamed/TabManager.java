package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

/**
 * The tab manager: tab 0 the contact list, 1 the feed, 2 the rooms, and from 3 on one tab per
 * conversation, each a Tab (its kind, 3 for a conversation) holding its ChatLines. The
 * thread repaints the tab bar while a tab is flagged, so a new message blinks its tab.
 */
public class TabManager extends Thread {
	public Vector items = new Vector();
	public int selected = 0;
	private final AppCanvas canvas;
	private final RosterList contacts;
	private boolean blink;
	private int barColor;
	private int selectedColor;
	private int textColor;
	private int flagColor;

	public TabManager(AppCanvas canvas, RosterList contacts) {
		this.canvas = canvas;
		this.contacts = contacts;
		for (int i = 0; i < 3; i++) {
			items.addElement(new Tab(i, null));
		}
		loadColors();
	}

	public void loadColors() {
		barColor = UiDrawing.getIntResource(62);
		selectedColor = UiDrawing.getIntResource(21);
		textColor = UiDrawing.getIntResource(22);
		flagColor = UiDrawing.getIntResource(30);
	}

	public void run() {
		while (canvas.tabs == this) {
			boolean flagged = false;
			for (int i = 0; i < items.size(); i++) {
				flagged |= ((Tab) items.elementAt(i)).isFlagged();
			}
			if (flagged) {
				blink = !blink;
				canvas.updateTabs();
			}
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Shows tab i: its screen, and clears its flag. */
	public void selectItem(int i) {
		if (i < 0 || i >= items.size()) {
			return;
		}
		selected = i;
		((Tab) items.elementAt(i)).setFlagged(false);
		applyItemMode(i);
	}

	/** Sets the screen of tab i again, e.g. after a form over it closes. */
	public void applyItemMode(int i) {
		if (i == selected) {
			AppCanvas.screen = i == 2 ? 55 : (i > 2 ? 6 : 10);
		}
		canvas.refresh(Integer.MAX_VALUE);
	}

	public ChatLines getChat(int i) {
		return ((Tab) items.elementAt(i)).chat;
	}

	public int getItemKind(int i) {
		return ((Tab) items.elementAt(i)).kind;
	}

	/** The first conversation tab whose entry field fieldId equals value, else -1. */
	public int indexOfText(String value, int fieldId) {
		for (int i = 3; i < items.size(); i++) {
			if (getChat(i).matchesField(fieldId, value)) {
				return i;
			}
		}
		return -1;
	}

	/** The conversation tab of the contact with this user name, else -1. */
	public int indexOfContact(String name) {
		return indexOfText(name, 1);
	}

	/** The private conversation tab of the contact with this id, else -1. */
	public int indexOfNumber(int contactId) {
		for (int i = 3; i < items.size(); i++) {
			if (getChat(i).getState() < 2 && getChat(i).getContactId() == contactId) {
				return i;
			}
		}
		return -1;
	}

	/** Closes conversation tab i; -1 and the fixed tabs are ignored. */
	public void removeItem(int i) {
		if (i < 3 || i >= items.size()) {
			return;
		}
		items.removeElementAt(i);
		if (selected == i) {
			selectItem(i - 1 > 2 ? i - 1 : 0);
		} else if (selected > i) {
			selected--;
		}
		canvas.refresh(Integer.MAX_VALUE);
	}

	/** Opens (or finds) the conversation tab for entry and returns its index. */
	public int addTab(ProtocolMessage entry, int type, String title, int state) {
		ChatLines chat = new ChatLines(entry, type, title, state, canvas);
		items.addElement(new Tab(3, chat));
		return items.size() - 1;
	}

	/**
	 * Reply 750: a group chat's title changes; with a null text (the reply to the own request)
	 * the group chat's tab is opened when it isn't there yet.
	 */
	public void setGroupChatTitle(String key, String text) {
		int i = indexOfText(key, 4);
		if (i == -1) {
			ProtocolMessage entry = new ProtocolMessage();
			entry.im1Handle = key;
			i = addTab(entry, 1, text != null ? text : key, 3);
		} else if (text != null) {
			getChat(i).setTitle(text);
		}
		canvas.refresh(Integer.MAX_VALUE);
	}

	/**
	 * Routes a chat line to its conversation: rooms (category 2) and group chats (3) by their
	 * name, private chats by contact id, user name or IM handle. A missing tab is opened; a tab
	 * that isn't shown is flagged.
	 */
	public void addOrUpdateEntry(int colourIdx, int contactId, String text, byte msgType, String contactName,
			String senderNick, int category, String groupName, String emoticonNames, short classcode) {
		int i;
		if (category == 2 || category == 3) {
			i = indexOfText(groupName, category == 2 ? 5 : 4);
			if (i == -1) {
				ProtocolMessage entry = new ProtocolMessage();
				if (category == 2) {
					entry.im4Handle = groupName;
				} else {
					entry.im1Handle = groupName;
				}
				i = addTab(entry, msgType, groupName, category);
			}
		} else {
			i = contactId != -1 ? indexOfNumber(contactId) : -1;
			if (i == -1) {
				// a user name, or a handle on the IM network of msgType (ChatLines.matchesField)
				i = indexOfText(contactName, msgType);
			}
			if (i == -1) {
				int at = contactId != -1 ? contacts.indexOfContact(contactId) : -1;
				ProtocolMessage entry = at != -1 ? contacts.getItem(at) : null;
				if (entry == null) {
					entry = new ProtocolMessage();
					entry.setField(msgType == 4 ? 59 : msgType == 6 ? 75 : msgType == 5 ? 77 : msgType == 8 ? 79 : 57,
							contactName);
					entry.label = contactName;
				}
				i = addTab(entry, msgType, entry.label != null ? entry.label : contactName, category);
			}
		}
		getChat(i).addMessage(colourIdx, senderNick, text, emoticonNames, classcode);
		if (i != selected) {
			((Tab) items.elementAt(i)).setFlagged(true);
			canvas.updateTabs();
		} else {
			canvas.refresh(AppCanvas.REGION_BODY);
		}
	}

	/** The tab bar across the header: each tab's number and, for a conversation, its title. */
	public void paint(Graphics g) {
		int h = AppCanvas.headerHeight;
		int w = AppCanvas.screenWidth;
		g.setClip(0, 0, w, h);
		g.setColor(barColor);
		g.fillRect(0, 0, w, h);
		g.setFont(AppCanvas.smallFont);
		int count = items.size();
		int shown = Math.min(count, 4);
		int first = Math.max(0, Math.min(selected - shown + 2, count - shown));
		int tabWidth = w / shown;
		for (int k = 0; k < shown; k++) {
			int i = first + k;
			int x = k * tabWidth;
			Tab t = (Tab) items.elementAt(i);
			if (i == selected) {
				g.setColor(selectedColor);
				g.fillRect(x + 1, 2, tabWidth - 2, h - 2);
			}
			g.setColor(t.isFlagged() && blink ? flagColor : textColor);
			String label = (i + 1) + (i > 2 && getChat(i).title != null ? " " + getChat(i).title : "");
			g.drawString(AppCanvas.truncateToWidth(label, tabWidth - 4, g), x + 3, (h - AppCanvas.fontHeight) / 2,
					Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, w, AppCanvas.screenHeight);
	}
}
