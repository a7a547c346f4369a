package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import unnamed.ChatLines;
import unnamed.FileBrowser;
import unnamed.ImageGrid;
import unnamed.ItemListScreen;
import unnamed.Line;
import unnamed.MenuItem;
import unnamed.MenuList;
import unnamed.MessageList;
import unnamed.TabManager;
import unnamed.RoomList;
import unnamed.Packet;
import unnamed.PageView;
import unnamed.ProtocolMessage;
import unnamed.Record;
import unnamed.RosterList;
import unnamed.SnapshotCapture;
import unnamed.TextPopup;
import unnamed.TypedValue;
import unnamed.WaitDialog;

/**
 * The canvas and hub of the program: screen sizes and fonts, settings, theme and language,
 * the current screen (AppCanvas.screen) with its forms, popups, dialog and progress, and the
 * keys, which go to the part that shows.
 */
public class AppCanvas extends Canvas implements CommandListener {
	/** refresh masks: the contact list's scrolling text line, the body, a page, the progress. */
	public static final int REGION_LIST_TEXT = 1;
	public static final int REGION_BODY = 2;
	public static final int REGION_PAGE = 4;
	public static final int REGION_PROGRESS = 16;

	/** Screen ids that have no number in the gateway's replies. */
	public static final int SCREEN_FILES = 61;

	// ---- screen, sizes and fonts (set before any widget class loads) ----
	public static int screen;
	public static int returnScreen;
	public static int screenMode;
	public static int screenWidth;
	public static int screenHeight;
	public static int titleBarHeight;
	public static int headerHeight;
	public static int contentHeight;
	public static int listTop;
	public static int listBottom;
	public static int chatTop;
	public static int chatBottom;
	public static int chatHeight;
	public static int fontHeight;
	public static int avatarSize = 24;
	public static int emoticonSize = 16;
	public static int emoticonMode = 1;
	public static int maxMessages = 30;
	public static Font smallFont;
	public static Font boldFont;
	public static Graphics screenGraphics;
	public static boolean menuOpen;

	// ---- theme, language, settings ----
	public static Packet theme;
	public static final Object themeLock = new Object();
	public static Hashtable colorCache = new Hashtable();
	public static String language = "en-US";
	public static int languageIndex;
	public static final String[] languages = { "en-US" };
	private static Hashtable settingTable;

	// ---- account and session state filled by the gateway's replies ----
	public static boolean accountKnown;
	public static boolean accountVerified;
	public static int accountCount;
	public static String accountNote;
	public static int addRowCount;
	public static String balance;
	public static int capabilities;
	public static String platform;
	public static int deviceFamily;
	public static String userName;
	public static String userAvatar;
	public static int presenceStatus = -1;
	public static String statusMessage;
	public static String phoneNumber;
	public static boolean extendedOptions;
	public static boolean optionEnabled;
	public static boolean promptUpgrade;
	public static boolean saveImSettings;
	public static int loginCounter;
	public static String loginInfo;
	public static String loginExtra;
	public static byte messageType;
	public static String popupMessage;
	public static String inboxMessage;
	public static boolean popupPending;
	public static long timerStart;
	public static Vector notices = new Vector();
	public static boolean noticeTimerActive;
	public static int noticeSeconds = 10;
	public static String tickerText;
	public static String newsTitle;
	public static String newsText;
	public static String pageData;
	public static String inviteName;
	public static String inviteText;
	public static int keepAliveAck;
	public static int reconnectAttempts;
	public static int reconnectDelay;
	public static int reconnectTimeout;
	public static int imageSetVersion;
	public static int imageCount;
	public static int imageIndex;
	public static int roomPage;
	public static boolean roomListEnded;
	public static boolean firstImConfigured, secondImConfigured, thirdImConfigured, fourthImConfigured;
	public static boolean firstImOnline, secondImOnline, thirdImOnline, fourthImOnline;
	public static String serviceUrl1, serviceUrl2, serviceUrl3, serviceUrl4, serviceUrl5, serviceUrl6,
			serviceUrl7, serviceUrl8, serviceUrl9, serviceUrl10, serviceUrl11, serviceUrl12, serviceUrl13,
			serviceUrl14, serviceUrl15, serviceUrl16;
	public static Vector category1Items = new Vector(), category2Items = new Vector(),
			category3Items = new Vector(), category4Items = new Vector(), category5Items = new Vector(),
			category6Items = new Vector(), category7Items = new Vector(), category8Items = new Vector(),
			category9Items = new Vector(), category10Items = new Vector(), category11Items = new Vector();

	// ---- the parts ----
	public final Main midlet;
	public final Display display;
	public GatewayClient gateway;
	public RosterList contactView;
	public TabManager tabs;
	public MessageList messages;
	public RoomList roomList;
	public ImageGrid imageLoader;
	public PageView pageView;
	public FileBrowser fileBrowser;
	public ItemListScreen form;
	public ItemListScreen infoScreen;
	public Form cameraForm;
	public final Vector popups = new Vector();
	public WaitDialog waitDialog;
	private boolean progressShown;
	private TextPopup dialog;
	private int dialogTag;
	private int dialogNext;
	private int dialogStyle;
	public final Settings settings = new Settings();

	public ProtocolMessage selectedContact;
	public ProtocolMessage selectedGroup;
	public final Vector invitations = new Vector();
	public final Vector pendingMessages = new Vector();
	public Packet accountForm;
	public int imNetwork = 85;
	public int imSetupStep;

	private final Command menuCommand;
	private final Command backCommand;
	private javax.microedition.lcdui.TextBox editBox;
	private int editTarget;
	private int editIndex;
	final Command okCommand = new Command("OK", Command.OK, 1);
	private final Command cancelCommand = new Command("Back", Command.BACK, 1);
	private int pendingMask;

	/** Settings the views read directly. */
	public static class Settings {
		/** Avatars are fetched and shown (setting 14, on unless set to 0). */
		public boolean avatarsEnabled = true;
	}

	public AppCanvas(Main midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = smallFont.getHeight();
		Image buffer = Image.createImage(screenWidth, screenHeight);
		screenGraphics = buffer.getGraphics();
		screenGraphics.setFont(smallFont);
		layoutSizes();
		loadSettings();
		settings.avatarsEnabled = getIntSetting(14) != 0;
		imageSetVersion = getIntSetting(12);
		languageIndex = findLanguage(language);
		applyLanguage(language);
		theme = loadTheme(!hasTheme());
		capabilities = (UiDrawing.supportsFileConnection() ? 1 : 0) | (UiDrawing.supportsVideoCapture() ? 2 : 0);

		waitDialog = new WaitDialog(this, 4, null);
		menuCommand = new Command(UiDrawing.getStringResource(91), Command.SCREEN, 1);
		backCommand = new Command(UiDrawing.getStringResource(86), Command.BACK, 1);
		addCommand(menuCommand);
		addCommand(backCommand);
		setCommandListener(this);

		accountKnown = GatewayClient.loadCredentials();
		int mode = getIntSetting(10);
		if (mode != -1) {
			Main.connectionMode = mode;
		}
		contactView = new RosterList(this);
		contactView.start();
		gateway = new GatewayClient(this, midlet, contactView, null);
		gateway.resetSession();
		pageView = new PageView(this, gateway);
		gateway.start();
		if (mode == -1) {
			screen = 54;
		}
		refresh(Integer.MAX_VALUE);
	}

	/** Also when the ticker or news changes: the contact list ends above their lines (paintOwnExtras). */
	static void layoutSizes() {
		titleBarHeight = fontHeight + 2;
		headerHeight = titleBarHeight + 6;
		contentHeight = screenHeight - headerHeight;
		listTop = headerHeight;
		listBottom = screenHeight - (tickerText != null ? fontHeight + 2 : 0) - (newsTitle != null ? fontHeight + 2 : 0);
		RosterList.viewHeight = listBottom - listTop - 4;
		chatTop = headerHeight;
		chatBottom = screenHeight;
		chatHeight = chatBottom - chatTop;
	}

	// =====================================================================================
	// Text helpers
	// =====================================================================================

	/** Cuts text to fit maxWidth pixels in g's font, ending it with ".." when cut. */
	public static String truncateToWidth(String text, int maxWidth, Graphics g) {
		return truncateToWidth(text, maxWidth, g.getFont());
	}

	public static String truncateToWidth(String text, int maxWidth, Font font) {
		if (text == null || font.stringWidth(text) <= maxWidth) {
			return text;
		}
		int end = text.length();
		while (end > 0 && font.stringWidth(text.substring(0, end) + "..") > maxWidth) {
			end--;
		}
		return text.substring(0, end) + "..";
	}

	public static int getFontHeight(Graphics g) {
		return g.getFont().getHeight();
	}

	// =====================================================================================
	// Settings and record stores
	// =====================================================================================

	public static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void loadSettings() {
		settingTable = new Hashtable();
		byte[] data = readStore("settings");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String key = in.readUTF();
				settingTable.put(key, in.readUTF());
			}
		} catch (Exception e) {
		}
	}

	private static synchronized void saveSetting(String key, String value) {
		if (value == null) {
			settingTable.remove(key);
		} else {
			settingTable.put(key, value);
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);
			out.writeInt(settingTable.size());
			for (Enumeration e = settingTable.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) settingTable.get(k));
			}
			writeStore("settings", buf.toByteArray());
		} catch (Exception e) {
		}
	}

	/** An int setting, -1 when it was never set. */
	public static int getIntSetting(int id) {
		String v = (String) settingTable.get("i" + id);
		return v == null ? -1 : Integer.parseInt(v);
	}

	public static void setIntSetting(int id, int value) {
		saveSetting("i" + id, String.valueOf(value));
	}

	public static String getStringSetting(int id) {
		return (String) settingTable.get("s" + id);
	}

	public static void setStringSetting(int id, String value) {
		saveSetting("s" + id, value);
	}

	/** The contact list's sync state: 1 its version, 2 the time of the last change seen. */
	public static String getSyncSetting(int id) {
		return (String) settingTable.get("y" + id);
	}

	public static void saveSyncState(int version, long time) {
		saveSetting("y1", String.valueOf(version));
		saveSetting("y2", String.valueOf(time));
	}

	/** The bytes of record 1 of a record store, or null. */
	public static byte[] readStore(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	/** Replaces the record store's content by data; null deletes the store. */
	public static void writeStore(String name, byte[] data) {
		if (data == null) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	private static String cacheStore(String name) {
		return "c" + Integer.toHexString(name.hashCode());
	}

	/** Cached bytes of an image fetched through the gateway; empty when not cached (999 sends them). */
	public static byte[] readCache(String name) {
		byte[] data = name == null ? null : readStore(cacheStore(name));
		return data != null ? data : new byte[0];
	}

	public static void writeCache(String name, byte[] data) {
		if (name != null) {
			writeStore(cacheStore(name), data);
		}
	}

	/** The cache key of an avatar's address. */
	public static String avatarPath(String resource) {
		return resource;
	}

	/** A cached image, or null when it isn't cached (or can't be decoded). */
	public static Image loadImage(String key, boolean cached) {
		byte[] data = readCache(key);
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	// =====================================================================================
	// Theme and language
	// =====================================================================================

	public static boolean hasTheme() {
		return readStore("theme") != null;
	}

	public static void saveTheme(Packet p) {
		try {
			writeStore("theme", p.toBytes());
		} catch (Exception e) {
		}
	}

	/** The built-in default theme, or the saved one. */
	public static Packet loadTheme(boolean builtIn) {
		if (!builtIn) {
			byte[] data = readStore("theme");
			if (data != null) {
				Packet p = new Packet();
				p.readFrom(new ByteArrayInputStream(data));
				return p;
			}
		}
		return readTable("/theme/", "theme.txt", true);
	}

	public static int findLanguage(String lang) {
		for (int i = 0; i < languages.length; i++) {
			if (languages[i].equals(lang)) {
				return i;
			}
		}
		return -1;
	}

	public static void applyLanguage(String lang) {
		Packet table = readTable("/lang/", lang + ".txt", false);
		if (table.getFieldCount() > 0) {
			Roshan.strings = new Roshan(table);
		}
	}

	/**
	 * Reads a table resource of "id=value" lines into a packet: a value is text, or with numbers
	 * set an int (decimal or 0x hex) or the bytes of a .png file beside the table.
	 */
	private static Packet readTable(String folder, String file, boolean numbers) {
		Packet p = new Packet();
		byte[] data = readResource(folder + file);
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || eq < 1) {
				continue;
			}
			short id = (short) Integer.parseInt(line.substring(0, eq).trim());
			String value = line.substring(eq + 1);
			if (!numbers) {
				p.addField(new TypedValue(id, UiDrawing.replaceAllText(value, "\\n", "\n", false)));
			} else if (value.endsWith(".png")) {
				p.addField(new TypedValue(id, readResource(folder + value)));
			} else if (value.startsWith("0x")) {
				p.addField(new TypedValue(id, (int) Long.parseLong(value.substring(2), 16)));
			} else {
				p.addField(new TypedValue(id, Integer.parseInt(value)));
			}
		}
		return p;
	}

	private static byte[] readResource(String name) {
		try {
			InputStream in = AppCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// =====================================================================================
	// Painting
	// =====================================================================================

	/** Asks for a repaint of the regions in mask. */
	public void refresh(int mask) {
		synchronized (this) {
			pendingMask |= mask;
		}
		repaint();
	}

	public void updateTabs() {
		refresh(REGION_BODY);
	}

	private static boolean isFormScreen(int id) {
		switch (id) {
		case 1: case 8: case 9: case 11: case 13: case 14: case 15: case 17: case 22: case 23: case 30:
		case 40: case 41: case 43: case 49: case 52: case 53: case 54: case 56: case 57:
			return true;
		}
		return false;
	}

	private static int formTitle(int id) {
		switch (id) {
		case 13: case 54: case 49: return 77;
		case 30: return 244;
		case 14: return 123;
		case 40: return 80;
		case 57: case 52: return 6;
		default: return 175;
		}
	}

	/** Builds the form that AppCanvas.screen names when the current form is another one. */
	private synchronized void ensureForm() {
		int id = screen;
		if (isFormScreen(id) && (form == null || form.type != id)) {
			form = new ItemListScreen(UiDrawing.getStringResource(formTitle(id)), id, null);
			if (id == 15) {
				boolean remember = getIntSetting(1) == 1;
				form.setInputValues(remember ? GatewayClient.credentials[0] : null,
						remember ? GatewayClient.credentials[1] : null);
			}
		}
	}

	protected void paint(Graphics g) {
		int mask;
		synchronized (this) {
			mask = pendingMask;
			pendingMask = 0;
		}
		ensureForm();
		int id = screen;
		if (mask == REGION_LIST_TEXT && id == 10 && tabs.selected == 0 && !overlayShown()) {
			contactView.paint(g, true);
			return;
		}
		if (mask == REGION_PAGE && id == 48 && !overlayShown()) {
			pageView.paint(g, true);
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(UiDrawing.getIntResource(123));
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(smallFont);
		switch (id) {
		case 10:
		case 55:
		case 6:
			tabs.paint(g);
			if (id == 55) {
				roomList.paint(g);
			} else if (id == 6) {
				ChatLines chat = tabs.getChat(tabs.selected);
				if (chat != null) { // the tab changes on another thread
					chat.paint(g);
				}
			} else if (tabs.selected == 1) {
				messages.paint(g);
			} else {
				addRowCount = invitations.size();
				contactView.paint(g, false);
			}
			break;
		case 7:
			imageLoader.paint(g);
			break;
		case 48:
			paintPage(g);
			break;
		case SCREEN_FILES:
			fileBrowser.paint(g);
			break;
		case SCREEN_CAMERA:
			camera.paint(g);
			break;
		case 12:
		case 18:
		case 35:
		case 36:
			if (infoScreen != null) {
				infoScreen.paint(g);
			}
			break;
		default:
			if (form != null && isFormScreen(id)) {
				form.paint(g);
			} else if (id == 0) {
				waitDialog.paint(g, true);
			}
		}
		paintOwnExtras(g);
		for (int i = 0; i < popups.size(); i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			((MenuList) popups.elementAt(i)).paint(g, 0, 0, i == popups.size() - 1);
		}
		if (dialog != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			dialog.paint(g, 0);
		}
		if (progressShown) {
			g.setClip(0, 0, screenWidth, screenHeight);
			waitDialog.paint(g, true);
		}
	}

	private boolean overlayShown() {
		return dialog != null || progressShown || popups.size() > 0;
	}

	// =====================================================================================
	// Dialog, progress, popups, native editor
	// =====================================================================================

	/**
	 * Shows a message box over the screen; dismissing it shows screen next. Style 2 (and 21) is
	 * an error, style 3 a question whose Yes runs the action of tag (28 join the invited chat,
	 * 29 accept the invitation).
	 */
	public void showDialog(String text, int tag, String title, int next, int style) {
		TextPopup popup = new TextPopup(style == 2 || style == 21 ? 2 : 1, title);
		popup.addText(text != null ? text : "");
		dialogTag = tag;
		dialogNext = next;
		dialogStyle = style;
		dialog = popup;
		refresh(Integer.MAX_VALUE);
	}

	private void closeDialog(boolean yes) {
		dialog = null;
		screen = dialogNext;
		if (dialogStyle == 3 && yes) {
			if (dialogTag == 28) {
				joinChat(inviteName);
			} else if (dialogTag == 29) {
				gateway.sendChatRequest(inviteName, inviteText, 0, 1);
			}
		}
		ownDialogClosed(dialogTag, yes);
		refresh(Integer.MAX_VALUE);
	}

	public void showProgress(int mode, String text) {
		waitDialog.stop();
		waitDialog = new WaitDialog(this, mode, text);
		waitDialog.start();
		progressShown = true;
		refresh(Integer.MAX_VALUE);
	}

	public void hideProgress() {
		waitDialog.stop();
		progressShown = false;
		refresh(Integer.MAX_VALUE);
	}

	public boolean isProgressShown() {
		return progressShown;
	}

	public TextPopup getDialog() {
		return dialog;
	}

	public void closeMenu() {
		popups.removeAllElements();
		refresh(Integer.MAX_VALUE);
	}

	/** Dismisses the native editor or camera form and shows the canvas again. */
	public void closeForm() {
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		editBox = null;
	}

	/**
	 * Opens the native editor with text; OK hands the text to target: 47 a page field, 0 the
	 * selected form field.
	 */
	public void showEditBox(String title, String text, int maxSize, int constraints, int target) {
		editTarget = target;
		editBox = new javax.microedition.lcdui.TextBox(title != null ? title : "", null, maxSize, constraints);
		if (text != null && text.length() <= maxSize) {
			editBox.setString(text);
		}
		editBox.addCommand(okCommand);
		editBox.addCommand(cancelCommand);
		editBox.setCommandListener(this);
		display.setCurrent(editBox);
	}

	public javax.microedition.lcdui.TextBox getEditBox() {
		return editBox;
	}

	private void editDone(String text) {
		int target = editTarget;
		closeForm();
		if (target == 47) {
			pageView.setFieldValue(text);
		} else if (target == 0 && form != null && editIndex < form.getItemCount()) {
			form.setItemValue(editIndex, text);
		} else if (target == EDIT_NEW_GROUP) {
			createGroup(text);
		} else if (target == EDIT_CHAT) {
			sendChat(text);
		} else if (target == EDIT_STATUS) {
			setStatusMessage(text);
		} else if (target >= 200 && target < 250) {
			roomsEdit(target, text);
		}
		refresh(Integer.MAX_VALUE);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == editBox) {
			if (c == okCommand) {
				editDone(editBox.getString());
			} else if (c == emoticonCommand) {
				openEmoticons(editBox.getString());
			} else {
				closeForm();
				refresh(Integer.MAX_VALUE);
			}
		} else if (d == cameraForm) {
			cameraCommand(c);
		} else if (c == menuCommand) {
			keyPressed(-6);
		} else if (c == backCommand) {
			keyPressed(-7);
		}
	}

	// =====================================================================================
	// Keys
	// =====================================================================================

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
		} catch (Exception e) {
		}
		boolean select = keyCode == -6 || action == FIRE;
		boolean back = keyCode == -7;
		if (dialog != null) {
			if (action == UP) {
				dialog.scrollUp();
			} else if (action == DOWN) {
				dialog.scrollDown();
			} else if (select || back) {
				closeDialog(select);
			}
		} else if (progressShown) {
			return;
		} else if (popups.size() > 0) {
			menuKey(action, select, back);
		} else if (screen == 48) {
			pageKey(keyCode, action, back);
		} else if (screen == SCREEN_FILES || screen == SCREEN_CAMERA) {
			mediaKey(action, select, back);
		} else if (keyCode == -6 && (screen == 10 || screen == 55 || screen == 6 || screen == 15 || screen == 54)) {
			openMainMenu();
		} else if (screen == 10 || screen == 55 || screen == 6 || screen == 7) {
			tabKey(action, select, back);
		} else if (isFormScreen(screen) || (screen >= 12 && screen <= 36 && infoScreen != null
				&& (screen == 12 || screen == 18 || screen == 35 || screen == 36))) {
			formKey(action, select && keyCode != -6 || keyCode == -6, back);
		}
		ensureForm();
		refresh(Integer.MAX_VALUE);
	}

	// ---- popup menus: the top one takes the keys; an item's extra is its action ----

	/** Menu actions (MenuItem.extra) of the menus AppCanvas builds. */
	public static final int ACTION_LOGOUT = 1, ACTION_EXIT = 2;

	/** Opens a popup menu of kind with one row per action, labelled by the string ids. */
	public MenuList openMenu(int kind, String title, int[] actions, int[] labels) {
		MenuList menu = new MenuList(kind, title);
		for (int i = 0; i < actions.length; i++) {
			menu.addItem(-1, str(labels[i]), (byte) 1, null, actions[i], false, null);
		}
		menu.reset();
		popups.addElement(menu);
		return menu;
	}

	/** The main menu: what the signed-in screens offer, or just exit before login. */
	private void openMainMenu() {
		if (userName == null || screen == 15 || screen == 54) {
			openMenu(1, str(91), new int[] { ACTION_EXIT }, new int[] { 346 });
			return;
		}
		MenuList menu = new MenuList(1, str(91));
		addContactItems(menu);
		addChatItems(menu);
		addRoomItems(menu);
		addAccountItems(menu);
		addImItems(menu);
		addMediaItems(menu);
		menu.addItem(-1, str(370), (byte) 1, null, ACTION_SERVICES, false, null);
		menu.addItem(-1, str(345), (byte) 1, null, ACTION_LOGOUT, false, null);
		menu.addItem(-1, str(346), (byte) 1, null, ACTION_EXIT, false, null);
		menu.reset();
		popups.addElement(menu);
	}

	private void menuKey(int action, boolean select, boolean back) {
		MenuList menu = (MenuList) popups.lastElement();
		if (action == UP) {
			menu.selectPrevious();
		} else if (action == DOWN) {
			menu.selectNext();
		} else if (back) {
			popups.removeElement(menu);
		} else if (select && menu.getItemCount() > 0) {
			popups.removeElement(menu);
			menuAction(menu, menu.getItemExtra(menu.selected));
		}
	}

	private void menuAction(MenuList menu, int action) {
		if (menu.kind == 44) {
			memberChosen(menu);
			return;
		}
		switch (action) {
		case ACTION_LOGOUT:
			closeMenu();
			returnScreen = 0;
			showProgress(1, str(73));
			gateway.sendEmpty((short) 300);
			break;
		case ACTION_EXIT:
			closeMenu();
			returnScreen = 68;
			gateway.sendEmpty((short) 300);
			break;
		case ACTION_FILES:
		case ACTION_CAMERA:
		case ACTION_SEND_PICTURE:
			mediaAction(action);
			break;
		case ACTION_SERVICES:
		case ACTION_PAGE_MENU:
		case ACTION_PAGE_LINK:
			pageMenuAction(menu, action);
			break;
		default:
			if (action >= 100 && action < 150) {
				contactsAction(menu, action);
			} else if (action >= 150 && action < 200) {
				chatAction(menu, action);
			} else if (action >= 200 && action < 250) {
				roomsAction(menu, action);
			} else if (action >= 250 && action < 300) {
				accountAction(menu, action);
			} else if (action >= 300 && action < 350) {
				imAction(menu, action);
			}
		}
	}

	/** Keys on the tab screens: left and right switch tabs, the others go to the tab's view. */
	private void tabKey(int action, boolean select, boolean back) {
		if (screen == 7) {
			emoticonKey(action, select, back);
		} else if (action == LEFT || action == RIGHT) {
			int n = tabs.items.size();
			tabs.selectItem((tabs.selected + (action == LEFT ? n - 1 : 1)) % n);
			tabShown(tabs.selected);
		} else if (screen == 55) {
			roomsKey(action, select, back);
		} else if (screen == 6) {
			chatKey(action, select, back);
		} else if (tabs.selected == 1) {
			feedKey(action, select, back);
		} else {
			contactsKey(action, select, back);
		}
	}

	/** A tab was chosen with the keys. */
	private void tabShown(int i) {
		if (i == 2) {
			roomsShown();
		}
	}

	// ---- Contacts (tab 0): keys, menu items (actions 100-149) ----

	/** Menu actions of the contact list, its contacts and groups. */
	public static final int ACTION_ADD_CONTACT = 100, ACTION_ADD_PHONE = 101, ACTION_NEW_GROUP = 102,
			ACTION_EDIT_CONTACT = 103, ACTION_MOVE_CONTACT = 104, ACTION_DELETE_CONTACT = 105, ACTION_BLOCK = 106,
			ACTION_UNBLOCK = 107, ACTION_RENAME_GROUP = 108, ACTION_DELETE_GROUP = 109, ACTION_MOVE_TO = 110,
			ACTION_ACCEPT_TO = 111;
	/** Edit box target: the name of a group made from the group list of forms 57 and 52. */
	static final int EDIT_NEW_GROUP = 83;

	/**
	 * Keys on the contact list: up/down move, 1/7 go to the top/bottom, 3/9 page up/down. Fire
	 * collapses or expands a group, opens a contact's conversation, and opens the first contact
	 * request (or the add form) from the add row.
	 */
	private void contactsKey(int action, boolean select, boolean back) {
		if (action == UP) {
			contactView.movePrevious();
		} else if (action == DOWN) {
			contactView.moveNext();
		} else if (action == GAME_A) {
			contactView.selectFirst();
		} else if (action == GAME_C) {
			contactView.selectLast();
		} else if (action == GAME_B) {
			contactView.selectTop();
		} else if (action == GAME_D) {
			contactView.selectBottom();
		} else if (select) {
			int i = contactView.getSelected();
			ProtocolMessage item = contactView.getItem(i);
			if (item.kind == 0) {
				contactView.setGroupCollapsed(!item.collapsed, i);
			} else if (item.kind == 1) {
				openChat(item);
			} else if (item.kind == 6) {
				if (invitations.size() > 0) {
					openContactForm(8, 388, ((String[]) invitations.elementAt(0))[0]);
				} else {
					openContactForm(57, 6, null);
				}
			}
		}
	}

	/** On the contact list: the selected contact's or group's actions, then add and new group. */
	private void addContactItems(MenuList menu) {
		if (screen != 10 || tabs.selected != 0) {
			return;
		}
		ProtocolMessage item = contactView.getItem(contactView.getSelected());
		if (item.kind == 1) {
			menu.addItem(-1, str(380), (byte) 1, null, ACTION_EDIT_CONTACT, false, null);
			menu.addItem(-1, str(381), (byte) 1, null, ACTION_MOVE_CONTACT, false, null);
			menu.addItem(-1, str(382), (byte) 1, null, ACTION_DELETE_CONTACT, false, null);
			if (item.ownHandle != null) {
				menu.addItem(-1, str(288), (byte) 1, null, ACTION_BLOCK, false, null);
				menu.addItem(-1, str(383), (byte) 1, null, ACTION_UNBLOCK, false, null);
			}
		} else if (item.kind == 0) {
			menu.addItem(-1, str(384), (byte) 1, null, ACTION_RENAME_GROUP, false, null);
			menu.addItem(-1, str(385), (byte) 1, null, ACTION_DELETE_GROUP, false, null);
		}
		menu.addItem(-1, str(386), (byte) 1, null, ACTION_ADD_CONTACT, false, null);
		menu.addItem(-1, str(387), (byte) 1, null, ACTION_ADD_PHONE, false, null);
		menu.addItem(-1, str(83), (byte) 1, null, ACTION_NEW_GROUP, false, null);
	}

	private void contactsAction(MenuList menu, int action) {
		ProtocolMessage item = contactView.getItem(contactView.getSelected());
		switch (action) {
		case ACTION_ADD_CONTACT:
			openContactForm(57, 6, null);
			break;
		case ACTION_ADD_PHONE:
			openContactForm(52, 6, null);
			break;
		case ACTION_NEW_GROUP:
			openContactForm(11, 83, null);
			break;
		case ACTION_EDIT_CONTACT:
			selectedContact = item;
			openContactForm(9, 380, null);
			form.updateItemValue(str(98), item.label);
			form.updateItemValue(str(187), item.ownHandle);
			form.updateItemValue(str(189), item.phoneNumber);
			form.updateItemValue(str(199), item.im1Handle);
			form.updateItemValue(str(335), item.im2Handle);
			form.updateItemValue(str(138), item.im3Handle);
			form.updateItemValue(str(19), item.im4Handle);
			break;
		case ACTION_MOVE_CONTACT:
			selectedContact = item;
			openGroupMenu(ACTION_MOVE_TO);
			break;
		case ACTION_MOVE_TO:
			gateway.sendContactMove(selectedContact.contactId, Integer.parseInt(menu.getItemDetail(menu.selected)));
			break;
		case ACTION_DELETE_CONTACT:
			selectedContact = item;
			gateway.sendShortInt((short) 406, item.contactId);
			break;
		case ACTION_BLOCK:
		case ACTION_UNBLOCK:
			gateway.sendBlock(item.ownHandle, action == ACTION_BLOCK);
			break;
		case ACTION_RENAME_GROUP:
			// the gateway's 410 and 409 replies read the group from both members
			selectedGroup = selectedContact = item;
			openContactForm(56, 384, item.groupName);
			break;
		case ACTION_DELETE_GROUP:
			selectedGroup = selectedContact = item;
			gateway.sendShortInt((short) 409, item.groupId);
			break;
		case ACTION_ACCEPT_TO:
			acceptRequest(Integer.parseInt(menu.getItemDetail(menu.selected)));
			break;
		}
	}

	/** Shows contact form type, titled by string id, over the current screen; Back returns to it. */
	private void openContactForm(int type, int title, String value) {
		// forms 57 and 52 list the groups
		contactView.collectGroups();
		form = new ItemListScreen(str(title), type, value);
		returnScreen = screen;
		screen = type;
	}

	/** A popup of "None" and the groups; the chosen item's detail is the group id (-1: none). */
	private void openGroupMenu(int action) {
		MenuList menu = new MenuList(1, str(130));
		menu.addItemFlagged(-1, str(213), (byte) 1, null, action, false, "-1", false);
		Vector groups = contactView.collectGroups();
		for (int i = 0; i < groups.size(); i++) {
			ProtocolMessage g = (ProtocolMessage) groups.elementAt(i);
			menu.addItemFlagged(-1, g.groupName, (byte) 1, null, action, false, String.valueOf(g.groupId), false);
		}
		menu.reset();
		popups.addElement(menu);
	}

	/** Buttons and links of the contact forms: 57 and 52 add, 9 edits, 11 and 56 make and rename groups, 8 answers a request. */
	private void contactsForm(int type, String caption) {
		if (type == 57 && caption.equals(str(6))) {
			showProgress(1, str(234));
			gateway.sendContactUpdate(null, null, contactText(318), null, null, null, null, chosenGroup(),
					isChecked(str(282)), null);
		} else if (type == 52 && caption.equals(str(6))) {
			showProgress(1, str(234));
			gateway.sendContactUpdate(contactText(204), contactText(189), null, null, null, null, null, chosenGroup(),
					false, null);
		} else if (type == 9 && caption.equals(str(314))) {
			showProgress(1, str(234));
			gateway.sendContactEdit(contactText(98), contactText(189), contactText(187), contactText(199),
					contactText(335), contactText(19), contactText(138), selectedContact.contactId,
					selectedContact.groupId);
		} else if (type == 11 && caption.equals(str(82))) {
			showProgress(1, str(234));
			gateway.sendGroupCreate(fieldValue(206).trim());
		} else if (type == 56 && caption.equals(str(260))) {
			gateway.sendGroupRename(fieldValue(260).trim(), selectedGroup.groupId);
		} else if (type == 8) {
			String name = ((String[]) invitations.elementAt(0))[0];
			if (caption.equals(str(21))) {
				if (isChecked(str(15)) && contactView.collectGroups().size() > 0) {
					openGroupMenu(ACTION_ACCEPT_TO);
				} else {
					acceptRequest(-1);
				}
			} else if (caption.equals(str(245))) {
				gateway.sendWithText((short) 414, name);
			} else if (caption.equals(str(288))) {
				gateway.sendBlock(name, true);
			} else if (caption.equals(str(289))) {
				screen = returnScreen;
			}
		}
	}

	/** Form 8: allows the first request, adding the requester into group (-1: none) when checked. */
	private void acceptRequest(int group) {
		gateway.sendRequestAccept(((String[]) invitations.elementAt(0))[0], isChecked(str(15)), isChecked(str(282)),
				group);
	}

	/** The text of the form's field keyed by string id, null when empty. */
	private String contactText(int keyId) {
		String v = fieldValue(keyId).trim();
		return v.length() > 0 ? v : null;
	}

	/** The group chosen in the group list of forms 57 and 52: -1 for "None" and "Create new group". */
	private int chosenGroup() {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 12) {
				unnamed.FormEntry e = (unnamed.FormEntry) form.items.elementAt(i);
				return e.option > 1 ? Integer.parseInt(e.items[e.option].value) : -1;
			}
		}
		return -1;
	}

	/**
	 * Fire on the group list of forms 57 and 52: opens it, or closes it on the option shown;
	 * "Create new group" asks for the name, and the gateway's 401 puts the new group in the list.
	 */
	private void chooseGroup(int n) {
		if (!form.isItemSelected(n)) {
			form.setItemSelected(n, true);
			return;
		}
		form.setItemSelected(n, false);
		form.storeItemIndex(n);
		if (((unnamed.FormEntry) form.items.elementAt(n)).option == 1) {
			showEditBox(str(206), null, 64, TextField.ANY, EDIT_NEW_GROUP);
		}
	}

	private void createGroup(String name) {
		showProgress(1, str(234));
		gateway.sendGroupCreate(name.trim());
	}

	// ---- Chats, feed and emoticons (screens 6, 7, tab 1): actions 150-199 ----

	/** Menu action: close the conversation tab that shows. */
	public static final int ACTION_CLOSE_CHAT = 150;
	/** The editor target (showEditBox) of a message to the conversation that shows. */
	static final int EDIT_CHAT = 6;

	/** The message editor's command to the emoticon picker (screen 7). */
	Command emoticonCommand;
	/** The conversation the message being typed goes to, and its text while the picker shows. */
	private ChatLines chatTarget;
	private String chatDraft = "";

	/**
	 * Opens the conversation with a contact of the list on screen 6: its tab (by contact id or
	 * user name, as incoming messages find it), or a new one titled with the contact's name.
	 */
	public void openChat(ProtocolMessage contact) {
		int i = tabs.indexOfNumber(contact.contactId);
		if (i == -1) {
			i = tabs.indexOfContact(contact.ownHandle);
		}
		if (i == -1) {
			// the type names the network of the contact's handle (ChatLines.getFieldValue)
			int type = contact.ownHandle != null ? 1 : contact.im1Handle != null ? 4 : contact.im4Handle != null ? 5
					: contact.im2Handle != null ? 6 : 8;
			i = tabs.addTab(contact, type, contact.label, 1);
		}
		tabs.selectItem(i);
	}

	/** Up/down scroll the transcript, fire writes a message, Back shows the contacts. */
	private void chatKey(int action, boolean select, boolean back) {
		ChatLines chat = tabs.getChat(tabs.selected);
		if (action == UP) {
			chat.scrollUp();
		} else if (action == DOWN) {
			chat.scrollDown();
		} else if (select) {
			writeMessage(chat, "");
		} else if (back) {
			tabs.selectItem(0);
		}
	}

	/** The native editor for a message to chat, with text, and its command to the emoticons. */
	private void writeMessage(ChatLines chat, String text) {
		chatTarget = chat;
		showEditBox(chat.title, text, 256, TextField.ANY, EDIT_CHAT);
		if (emoticonCommand == null) {
			emoticonCommand = new Command(str(396), Command.SCREEN, 2);
		}
		editBox.addCommand(emoticonCommand);
	}

	/**
	 * Sends the typed message (500) to its conversation: a private one to the contact's handle
	 * and id, a room (state 2) or group chat (3) by its name. The gateway doesn't echo it, so it
	 * is added here, before the send so that it precedes the reply's lines, with the own nick and
	 * the emoticon names it holds.
	 */
	private void sendChat(String text) {
		ChatLines chat = chatTarget;
		chatDraft = "";
		chat.addMessage(0, userName, text, imageLoader.findMatches(text), (short) 1);
		if (chat.getState() < 2) {
			gateway.sendMediaMessage((short) chat.getType(), chat.getFieldValue(), chat.getContactId(), text, null, (short) 1);
		} else {
			gateway.sendMediaMessageAlt((short) chat.getType(), chat.getState() == 2 ? chat.getIm4Handle()
					: chat.getIm1Handle(), text, chat.getState(), null, (short) 1);
		}
	}

	/** The editor's emoticon command: the picker, with the set the record stores keep. */
	private void openEmoticons(String text) {
		chatDraft = text;
		closeForm();
		ImageGrid.reloadImages();
		screen = 7;
		refresh(Integer.MAX_VALUE);
	}

	/** The picker: the arrows move, fire adds the chosen key to the message, Back keeps it as it was. */
	private void emoticonKey(int action, boolean select, boolean back) {
		if (action == UP) {
			imageLoader.moveUp();
		} else if (action == DOWN) {
			imageLoader.moveDown();
		} else if (action == LEFT) {
			imageLoader.moveLeft();
		} else if (action == RIGHT) {
			imageLoader.moveRight();
		} else if (select || back) {
			screen = 6;
			writeMessage(chatTarget, select ? chatDraft + imageLoader.getSelectedWord() : chatDraft);
		}
	}

	/** The feed: up/down move link by link, fire opens the selected link, Back shows the contacts. */
	private void feedKey(int action, boolean select, boolean back) {
		if (action == UP) {
			messages.selectPrevious();
		} else if (action == DOWN) {
			messages.selectNext();
		} else if (select && messages.selectedIndex != -1) {
			String url = null;
			try {
				url = messages.getSelectedLink();
			} catch (ArrayIndexOutOfBoundsException e) {
				// the selected item has no link
			}
			if (url != null) {
				openUrl(url, null, true);
			}
		} else if (back) {
			tabs.selectItem(0);
		}
	}

	private void addChatItems(MenuList menu) {
		if (screen == 6 && tabs.getChat(tabs.selected).getState() < 2) {
			menu.addItem(-1, str(395), (byte) 1, null, ACTION_CLOSE_CHAT, false, null);
		}
	}

	private void chatAction(MenuList menu, int action) {
		closeMenu();
		if (action == ACTION_CLOSE_CHAT) {
			tabs.removeItem(tabs.selected);
		}
	}

	// ---- Rooms and group chats (screen 55, room tabs): actions 200-249 ----

	/** Menu actions, and the editor targets (showEditBox) of the rooms and group chats. */
	static final int ACTION_ROOM_SEARCH = 200, ACTION_ROOM_MEMBERS = 201, ACTION_CHAT_MEMBERS = 202,
			ACTION_CHAT_LEAVE = 203, ACTION_CHAT_INVITE = 204, ACTION_GROUP_CHAT = 205, ACTION_MEMBER_CHAT = 206,
			ACTION_MEMBER_ADD = 207, ACTION_INVITE = 208, EDIT_ROOM_SEARCH = 220, EDIT_ROOM_CREATE = 221,
			EDIT_CHAT_INVITE = 222, EDIT_INVITE = 223;

	/** The search text of the room list (null: all rooms, page by page). */
	private String roomSearch;
	/** The participant chosen in the participants popup (MenuList kind 44). */
	private String memberName;

	/** The rooms tab shows: its list is fetched unless the last one came in whole. */
	private void roomsShown() {
		if (!roomListEnded || roomList.rows.size() == 0) {
			roomPage = 1;
			loadRooms(null);
		}
	}

	/**
	 * Asks for page roomPage of the rooms (700), or for the rooms found by search; the list keeps
	 * a header line, which the end of the page (702) completes with the page count.
	 */
	private void loadRooms(String search) {
		roomSearch = search;
		roomListEnded = false;
		synchronized (roomList.rows) {
			roomList.rows.removeAllElements();
			roomList.topIndex = roomList.bottomIndex = roomList.selected = -1;
			roomList.searchMode = search != null;
			roomList.addRow(2, search != null ? str(411) + ": " + search : str(410), null);
		}
		showProgress(1, str(234));
		gateway.sendRoomList(search, roomPage, null);
	}

	/** Up/down move, fire joins a room or runs an action row, Back shows the contacts. */
	private void roomsKey(int action, boolean select, boolean back) {
		if (action == UP) {
			roomList.selectPrevious();
		} else if (action == DOWN) {
			roomList.selectNext();
		} else if (back) {
			tabs.selectItem(0);
		} else if (select && roomList.selected >= 0 && roomList.selected < roomList.rows.size()) {
			Line line = roomList.getRow(roomList.selected);
			if (line.type == 1) {
				joinChat(line.text);
			} else if (line.type == 3) {
				roomRow(line.text);
			}
		}
	}

	/** An action row of the room list: pages, retry, a new search, the search help, a new room. */
	private void roomRow(String text) {
		if (text.equals(str(207)) || text.equals(str(231)) || text.equals(str(306))) {
			roomPage += text.equals(str(207)) ? 1 : text.equals(str(231)) ? -1 : 0;
			loadRooms(roomSearch);
		} else if (text.equals(str(195))) {
			showEditBox(str(411), roomSearch, 40, TextField.ANY, EDIT_ROOM_SEARCH);
		} else if (text.equals(str(261))) {
			// the help text comes as info 1, whose screen (35) has this row's title
			returnScreen = 55;
			showProgress(1, str(234));
			gateway.sendShortInt((short) 6, 1);
		} else if (text.equals(str(85))) {
			showEditBox(str(85), roomSearch, 40, TextField.ANY, EDIT_ROOM_CREATE);
		}
	}

	/** Text typed for the rooms: a search, a new room (703, then found), an invitation. */
	private void roomsEdit(int target, String text) {
		if (target == EDIT_ROOM_SEARCH || target == EDIT_ROOM_CREATE) {
			if (target == EDIT_ROOM_CREATE) {
				gateway.sendWithText((short) 703, text);
			}
			roomPage = 1;
			loadRooms(text);
		} else if (target == EDIT_CHAT_INVITE) {
			gateway.sendGroupChatInvite(null, text, tabs.getChat(tabs.selected).getIm1Handle());
		} else if (target == EDIT_INVITE) {
			showProgress(1, str(234));
			gateway.sendChatRequest(text, "", 1, 1);
		}
	}

	/** Whether the room list shows a room of this name. */
	private boolean isListedRoom(String name) {
		for (int i = 0; i < roomList.rows.size(); i++) {
			Line line = roomList.getRow(i);
			if (line.type == 1 && line.text.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The main menu's entries: on the room list, a search and the selected room's participants; on
	 * a room or group chat tab, its participants, an invitation (group chats) and leaving it; on a
	 * private chat, a group chat with the contact; on the contact list, an invitation (800).
	 */
	private void addRoomItems(MenuList menu) {
		if (screen == 55) {
			menu.addItem(-1, str(411), (byte) 1, null, ACTION_ROOM_SEARCH, false, null);
			if (roomList.selected >= 0 && roomList.selected < roomList.rows.size()
					&& roomList.getRow(roomList.selected).type == 1) {
				menu.addItem(-1, str(319), (byte) 1, null, ACTION_ROOM_MEMBERS, false, null);
			}
		} else if (screen == 6) {
			ChatLines chat = tabs.getChat(tabs.selected);
			if (chat.getState() >= 2) {
				menu.addItem(-1, str(319), (byte) 1, null, ACTION_CHAT_MEMBERS, false, null);
				if (chat.getState() == 3) {
					menu.addItem(-1, str(148), (byte) 1, null, ACTION_CHAT_INVITE, false, null);
				}
				menu.addItem(-1, str(412), (byte) 1, null, ACTION_CHAT_LEAVE, false, null);
			} else if (chat.getType() == 1) {
				menu.addItem(-1, str(413), (byte) 1, null, ACTION_GROUP_CHAT, false, null);
			}
		} else if (screen == 10) {
			menu.addItem(-1, str(148), (byte) 1, null, ACTION_INVITE, false, null);
		}
	}

	private void roomsAction(MenuList menu, int action) {
		ChatLines chat = tabs.getChat(tabs.selected);
		switch (action) {
		case ACTION_ROOM_SEARCH:
			showEditBox(str(411), roomSearch, 40, TextField.ANY, EDIT_ROOM_SEARCH);
			break;
		case ACTION_ROOM_MEMBERS:
			// from the room list the participants are only shown (GatewayClient: no submenu arrows)
			returnScreen = 44;
			showProgress(1, str(234));
			gateway.sendWithText((short) 707, roomList.getRow(roomList.selected).text);
			break;
		case ACTION_CHAT_MEMBERS:
			returnScreen = 6;
			showProgress(1, str(234));
			gateway.sendWithText((short) (chat.getState() == 2 ? 707 : 754), chat.getState() == 2 ? chat.getIm4Handle()
					: chat.getIm1Handle());
			break;
		case ACTION_CHAT_LEAVE:
			// the reply closes the tab (GatewayClient: 704 by the room's name, 753 by the group chat's)
			if (chat.getState() == 2) {
				gateway.sendWithText((short) 704, chat.getIm4Handle());
			} else {
				gateway.sendWithText((short) 753, chat.getIm1Handle());
			}
			break;
		case ACTION_CHAT_INVITE:
			showEditBox(str(318), null, 40, TextField.ANY, EDIT_CHAT_INVITE);
			break;
		case ACTION_GROUP_CHAT:
			showProgress(1, str(234));
			gateway.sendGroupChatInvite(chat.getOwnHandle(), "", null);
			break;
		case ACTION_MEMBER_CHAT: {
			int i = tabs.indexOfContact(memberName);
			if (i == -1) {
				ProtocolMessage entry = new ProtocolMessage();
				entry.ownHandle = entry.label = memberName;
				i = tabs.addTab(entry, 1, memberName, 1);
			}
			tabs.selectItem(i);
			break;
		}
		case ACTION_MEMBER_ADD:
			openContactForm(57, 6, memberName);
			break;
		case ACTION_INVITE:
			showEditBox(str(148), null, 40, TextField.ANY, EDIT_INVITE);
			break;
		}
	}

	/** A participant chosen in the participants popup: with its arrow, what can be done with them. */
	private void memberChosen(MenuList members) {
		if (members.hasArrow(members.selected)) {
			memberName = members.getItemText(members.selected);
			openMenu(1, memberName, new int[] { ACTION_MEMBER_CHAT, ACTION_MEMBER_ADD }, new int[] { 414, 15 });
		}
	}

	/**
	 * Joins a room or group chat (705): its tab opens and shows, a room's when the room list has
	 * the name, else a group chat's; the gateway's lines then go there. An open tab just shows.
	 */
	public void joinChat(String room) {
		int i = tabs.indexOfText(room, 5);
		if (i == -1) {
			i = tabs.indexOfText(room, 4);
		}
		if (i == -1) {
			ProtocolMessage entry = new ProtocolMessage();
			boolean isRoom = isListedRoom(room);
			if (isRoom) {
				entry.im4Handle = room;
			} else {
				entry.im1Handle = room;
			}
			tabs.selectItem(tabs.addTab(entry, 1, room, isRoom ? 2 : 3));
			gateway.sendWithText((short) 705, room);
		} else {
			tabs.selectItem(i);
		}
	}

	// ---- Own status, profile, settings, notices, info, theme, language: actions 250-299 ----

	/** Menu actions of the own status, profile, settings, info and notice entries (a row's detail is its value). */
	static final int ACTION_PRESENCE = 250, ACTION_SET_PRESENCE = 251, ACTION_STATUS_TEXT = 252, ACTION_PROFILE = 253,
			ACTION_SETTINGS = 254, ACTION_LANGUAGES = 255, ACTION_LANGUAGE = 256, ACTION_INVITE_FRIEND = 257,
			ACTION_VERIFY = 258, ACTION_HELP = 259, ACTION_INFO = 260, ACTION_ABOUT = 261, ACTION_INBOX = 262,
			ACTION_NOTICE = 263, ACTION_ANSWER = 264, ACTION_CATEGORY_ITEM = 265, ACTION_PHOTO_SIZE = 266,
			ACTION_AVATARS = 267;
	/** Edit box target: the own status message (601, or 602 when it is emptied). */
	static final int EDIT_STATUS = 601;
	/** Dialog tags: the login's popup message (203), an offered link (916) or incoming item (502). */
	static final int TAG_POPUP = 203, TAG_LINK = 916;
	/** Photo sizes by the value of setting 8, as SnapshotCapture asks the camera for them. */
	static final String[] PHOTO_SIZES = { "320x240", "120x160", "240x320", "288x352", "480x640", "160x120", "320x240",
			"352x288", "640x480" };

	/** The own profile: form 9 with the user's own card, which 405 saves. */
	private ItemListScreen profileForm;
	/** The notice shown on the main screen while its seconds run, its box, and the one answered. */
	private Record shownNotice, answeredNotice;
	private TextPopup noticeBox;
	/** The address the open question dialog offers (916 link, 502 incoming item). */
	private String offeredUrl;

	/**
	 * The signed-in main menu's general entries: the notice that shows, the login's inbox
	 * message, status, profile, settings, language, invite, verify, help; then the items of the
	 * gateway's 911 menu categories 1 to 11, each category ending with a divider.
	 */
	private void addAccountItems(MenuList menu) {
		Record notice = shownNotice();
		if (notice != null && notice.kind == 1) {
			menu.addItemFlagged(-1, noticeTitle(notice), (byte) 1, null, ACTION_NOTICE, false, null, true);
		}
		if (inboxMessage != null) {
			menu.addItem(-1, str(442), (byte) 1, null, ACTION_INBOX, false, null);
		}
		menu.addItem(-1, str(430), (byte) 1, null, ACTION_PRESENCE, true, null);
		menu.addItem(-1, str(435), (byte) 1, null, ACTION_STATUS_TEXT, false, null);
		menu.addItem(-1, str(436), (byte) 1, null, ACTION_PROFILE, false, null);
		menu.addItem(-1, str(437), (byte) 1, null, ACTION_SETTINGS, false, null);
		menu.addItem(-1, str(440), (byte) 1, null, ACTION_LANGUAGES, true, null);
		menu.addItem(-1, str(445), (byte) 1, null, ACTION_INVITE_FRIEND, false, null);
		if (!accountVerified) {
			menu.addItem(-1, str(443), (byte) 1, null, ACTION_VERIFY, false, null);
		}
		menu.addItem(-1, str(140), (byte) 1, null, ACTION_HELP, true, null);
		Vector[] categories = { category1Items, category2Items, category3Items, category4Items, category5Items,
				category6Items, category7Items, category8Items, category9Items, category10Items, category11Items };
		for (int c = 0; c < categories.length; c++) {
			for (int i = 0; i < categories[c].size(); i++) {
				MenuItem item = (MenuItem) categories[c].elementAt(i);
				menu.addItemFlagged(-1, item.text, (byte) 1, null, ACTION_CATEGORY_ITEM, i == categories[c].size() - 1,
						item.detail, false);
			}
		}
	}

	private void accountAction(MenuList menu, int action) {
		String value = menu.getItemDetail(menu.selected);
		switch (action) {
		case ACTION_PRESENCE:
			openChoices(str(430), ACTION_SET_PRESENCE, new String[] { str(431), str(432), str(433), str(434) },
					new String[] { "1", "3", "4", "99" });
			break;
		case ACTION_SET_PRESENCE:
			// the reply (1) sets presenceStatus, which the own header row shows
			gateway.sendStatusCode(Integer.parseInt(value));
			break;
		case ACTION_STATUS_TEXT:
			showEditBox(str(435), statusMessage, 256, TextField.ANY, EDIT_STATUS);
			break;
		case ACTION_PROFILE:
			openOwnForm(9, 436);
			profileForm = form;
			form.updateItemValue(str(98), userName);
			form.updateItemValue(str(187), GatewayClient.credentials[0]);
			form.updateItemValue(str(189), phoneNumber);
			break;
		case ACTION_SETTINGS:
			openOwnForm(17, 437);
			int size = getIntSetting(8);
			setChoice(191, String.valueOf(size), size < 0 ? str(444) : PHOTO_SIZES[size]);
			setChoice(192, settings.avatarsEnabled ? "1" : "0", str(settings.avatarsEnabled ? 438 : 439));
			break;
		case ACTION_LANGUAGES:
			openChoices(str(440), ACTION_LANGUAGE, languages, languages).scrollTo(Math.max(languageIndex, 0));
			break;
		case ACTION_LANGUAGE:
			language = value;
			languageIndex = findLanguage(value);
			applyLanguage(value);
			break;
		case ACTION_INVITE_FRIEND:
			openOwnForm(23, 445);
			break;
		case ACTION_VERIFY:
			openOwnForm(40, 443);
			break;
		case ACTION_HELP:
			openHelp();
			break;
		case ACTION_INFO:
			if (!isFormScreen(screen)) {
				returnScreen = screen;
			}
			showProgress(1, str(234));
			gateway.sendShortInt((short) 6, Integer.parseInt(value));
			break;
		case ACTION_ABOUT:
			openOwnForm(1, 441);
			break;
		case ACTION_INBOX:
			showDialog(inboxMessage, 0, str(442), screen, 1);
			inboxMessage = null;
			break;
		case ACTION_NOTICE:
			openChoices(noticeTitle(shownNotice), ACTION_ANSWER, new String[] { str(1), str(245) },
					new String[] { "1", "0" });
			break;
		case ACTION_ANSWER:
			// the reply (1) closes the menus and removes notices[0]: only the notice still shown is answered
			if (shownNotice() != null) {
				answeredNotice = shownNotice;
				noticeTimerActive = false;
				gateway.sendNoticeAnswer(Byte.parseByte(value), shownNotice.id);
			}
			break;
		case ACTION_CATEGORY_ITEM:
			openUrl(value, null, true);
			break;
		case ACTION_PHOTO_SIZE:
		case ACTION_AVATARS:
			setChoice(action == ACTION_PHOTO_SIZE ? 191 : 192, value, menu.getItemText(menu.selected));
			break;
		}
	}

	/** The help menu: the info texts (6) by the titles their screens show, then the about form. */
	private void openHelp() {
		MenuList menu = new MenuList(1, str(140));
		int[] titles = { 261, 85, 178, 244 };
		for (int i = 0; i < titles.length; i++) {
			// kinds 1, 2, 4 and 5 open the screens 35, 12, 18 and 36
			menu.addItemFlagged(-1, str(titles[i]), (byte) 1, null, ACTION_INFO, false, String.valueOf(i < 2 ? i + 1 : i + 2),
					false);
		}
		menu.addItem(-1, str(441), (byte) 1, null, ACTION_ABOUT, false, null);
		menu.reset();
		popups.addElement(menu);
	}

	/** A popup of rows that each run action with their value as the detail. */
	private MenuList openChoices(String title, int action, String[] labels, String[] values) {
		MenuList menu = new MenuList(1, title);
		for (int i = 0; i < labels.length; i++) {
			menu.addItemFlagged(-1, labels[i], (byte) 1, null, action, false, values[i], false);
		}
		menu.reset();
		popups.addElement(menu);
		return menu;
	}

	/** Shows form type, titled by string id; Back returns to the screen it was opened from. */
	private void openOwnForm(int type, int title) {
		form = new ItemListScreen(str(title), type, null);
		returnScreen = screen;
		screen = type;
	}

	/** Sets the chooser keyed by string id to value, showing label. */
	private void setChoice(int keyId, String value, String label) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 3 && str(keyId).equals(form.getItemKey(i))) {
				form.setItemValue(i, value);
				form.setItemDisplayText(i, label);
			}
		}
	}

	private int choice(int keyId) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 3 && str(keyId).equals(form.getItemKey(i))) {
				return Integer.parseInt(form.getItemValue(i));
			}
		}
		return -1;
	}

	/** Buttons, links and choosers of the forms 17 (settings), 9 (own profile), 23, 40 and 53. */
	private void ownForm(int type, String caption) {
		if (type == 17 && caption.equals(str(191))) {
			// "Default" (-1) leaves the size to the camera; 0 isn't offered, 6 gives its size
			String[] sizes = new String[9];
			String[] values = new String[9];
			for (int i = 0; i < 9; i++) {
				sizes[i] = i == 0 ? str(444) : PHOTO_SIZES[i];
				values[i] = String.valueOf(i == 0 ? -1 : i);
			}
			openChoices(str(191), ACTION_PHOTO_SIZE, sizes, values);
		} else if (type == 17 && caption.equals(str(192))) {
			openChoices(str(192), ACTION_AVATARS, new String[] { str(438), str(439) }, new String[] { "1", "0" });
		} else if (type == 17 && caption.equals(str(45))) {
			// SnapshotCapture reads setting 8 when the camera opens; the lists read avatarsEnabled
			setIntSetting(8, choice(191));
			setIntSetting(14, choice(192));
			settings.avatarsEnabled = choice(192) != 0;
			screen = returnScreen;
		} else if (type == 17 && caption.equals(str(140))) {
			openHelp();
		} else if (type == 9 && caption.equals(str(314))) {
			// the own card in the tags of a contact's 402: f3 name, f8 phone, f12 the own user name, the
			// IM IDs in f14, f18, f22 and f16; fields left empty keep what the gateway has
			userName = fieldValue(98).trim();
			phoneNumber = fieldValue(189).trim();
			showProgress(1, str(234));
			gateway.sendContactUpdate(userName, ownText(189), GatewayClient.credentials[0], ownText(19), ownText(199),
					ownText(335), ownText(138), -1, false, null);
		} else if (type == 23 && caption.equals(str(148))) {
			showProgress(1, str(234));
			gateway.sendPhoneInvite(fieldValue(189).trim(), fieldValue(344).trim());
		} else if (type == 40 && caption.equals(str(80))) {
			showProgress(1, str(234));
			gateway.sendWithText((short) 204, fieldValue(189).trim());
		} else if (type == 53 && (caption.equals(str(1)) || caption.equals(str(245)))) {
			gateway.sendQuestionAnswer(pageData, (byte) (caption.equals(str(1)) ? 1 : 0), (byte) (isChecked(str(33)) ? 1 : 0),
					(byte) (isChecked(str(24)) ? 1 : 0));
			tabs.applyItemMode(tabs.selected);
		}
	}

	private String ownText(int keyId) {
		String v = fieldValue(keyId).trim();
		return v.length() > 0 ? v : null;
	}

	/** The status message typed: 601 sets it, an empty one clears it (602). */
	private void setStatusMessage(String text) {
		text = text.trim();
		if (text.length() > 0) {
			gateway.sendPresenceText(text);
		} else if (!UiDrawing.isEmpty(statusMessage)) {
			gateway.sendPresenceClear(statusMessage);
		}
		statusMessage = text;
	}

	/** notices[0] while it shows and isn't answered yet, else null. */
	private Record shownNotice() {
		return notices.size() > 0 && notices.elementAt(0) == shownNotice && shownNotice != answeredNotice
				? shownNotice : null;
	}

	/** A notice's title: push 8 keeps it in name, push 5 and showNotice in title. */
	private static String noticeTitle(Record r) {
		String t = r.kind == 1 ? r.name : r.title;
		return t != null ? t : "";
	}

	/**
	 * Over the main screen: the ticker (902) and, on the contacts tab, the news (603) at the
	 * bottom; above them the first notice (5, 8, showNotice) for noticeSeconds, also on the login
	 * form; the login's popup message (203) as a dialog that the gateway closes after 5 s.
	 */
	private void paintOwnExtras(Graphics g) {
		boolean clear = popups.size() == 0 && dialog == null && !progressShown;
		if (screen == 10 && clear && popupMessage != null && !popupPending) {
			timerStart = 0;
			popupPending = true;
			showDialog(popupMessage, TAG_POPUP, str(144), 10, 1);
			return;
		}
		int bottom = screenHeight;
		if (screen == 10) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setFont(smallFont);
			bottom = paintLine(g, bottom, tickerText);
			if (tabs.selected == 0 && newsTitle != null) {
				bottom = paintLine(g, bottom, newsText != null ? newsTitle + ": " + newsText : newsTitle);
			}
		}
		Record notice = notices.size() > 0 ? (Record) notices.elementAt(0) : null;
		if (notice == null || notice == answeredNotice || !clear || popupPending || (screen != 10 && screen != 15)) {
			return;
		}
		if (notice != shownNotice) {
			shownNotice = notice;
			noticeBox = new TextPopup(1, noticeTitle(notice));
			noticeBox.addText(notice.kind == 1 ? notice.body : notice.text);
			timerStart = 0;
			noticeTimerActive = true;
		}
		int h = noticeBox.textHeight + TextPopup.headerHeight;
		noticeBox.paint(g, bottom - 2 - h - screenHeight / 2 + h / 2);
	}

	/** A line of text across the screen ending at bottom; returns its top. */
	private int paintLine(Graphics g, int bottom, String text) {
		if (text == null) {
			return bottom;
		}
		int top = bottom - fontHeight - 2;
		g.setColor(UiDrawing.getIntResource(63));
		g.fillRect(0, top, screenWidth, bottom - top);
		g.setColor(UiDrawing.getIntResource(64));
		g.drawString(truncateToWidth(text, screenWidth - 4, g), 2, top + 1, Graphics.TOP | Graphics.LEFT);
		return top;
	}

	/** A question dialog offering url (or a plain one without it); Yes opens the page. */
	private void offerLink(String title, String text, String url) {
		offeredUrl = url;
		showDialog(text, TAG_LINK, title != null ? title : "", screen, url != null ? 3 : 1);
	}

	/** A dialog of this area was closed: the login's popup ends, an offered link opens on Yes. */
	private void ownDialogClosed(int tag, boolean yes) {
		if (tag == TAG_POPUP) {
			popupPending = false;
			popupMessage = null;
		} else if (tag == TAG_LINK && yes && offeredUrl != null) {
			openUrl(offeredUrl, null, true);
		}
	}

	// ---- IM networks: actions 300-349 ----

	/** Menu actions of the IM networks. */
	static final int ACTION_IM_NETWORKS = 300, ACTION_IM_NETWORK = 301, ACTION_IM_ALL = 302, ACTION_IM_LOGIN = 303,
			ACTION_IM_LOGOUT = 304, ACTION_IM_EDIT = 305, ACTION_IM_REMOVE = 306;
	/**
	 * Per network (imNetwork 85..88): its name, account form title, code (206/302/207), setting,
	 * and the tags of its user name and password in 906/907.
	 */
	private static final int[] IM_NAMES = { 197, 333, 136, 17 }, IM_TITLES = { 198, 334, 137, 18 },
			IM_CODES = { 2, 4, 6, 3 }, IM_SETTINGS = { 4, 5, 3, 7 }, IM_USER_TAGS = { 15, 18, 24, 21 },
			IM_PASSWORD_TAGS = { 16, 19, 25, 22 };

	private static boolean imConfigured(int network) {
		return network == 85 ? firstImConfigured : network == 86 ? secondImConfigured
				: network == 87 ? thirdImConfigured : fourthImConfigured;
	}

	private static boolean imOnline(int network) {
		return network == 85 ? firstImOnline : network == 86 ? secondImOnline : network == 87 ? thirdImOnline
				: fourthImOnline;
	}

	private void addImItems(MenuList menu) {
		menu.addItem(-1, str(415), (byte) 1, null, ACTION_IM_NETWORKS, true, null);
	}

	private void imAction(MenuList menu, int action) {
		int k = imNetwork - 85;
		switch (action) {
		case ACTION_IM_NETWORKS: {
			MenuList list = new MenuList(1, str(415));
			for (int i = 0; i < 4; i++) {
				list.addItem(-1, str(IM_NAMES[i]), (byte) 1, null, ACTION_IM_NETWORK, true, null);
			}
			list.addItem(-1, str(416), (byte) 1, null, ACTION_IM_ALL, false, null);
			list.reset();
			popups.addElement(list);
			break;
		}
		case ACTION_IM_NETWORK:
			// 906 gives the network's account: its form when it has none, else its menu
			imNetwork = 85 + menu.selected;
			returnScreen = screen;
			showProgress(1, str(234));
			gateway.sendEmpty((short) 906);
			break;
		case ACTION_IM_ALL:
			imSetupStep = 1;
			imNetwork = 85;
			showProgress(1, str(234));
			nextImNetwork();
			break;
		case ACTION_IM_LOGIN:
		case ACTION_IM_LOGOUT:
			showProgress(1, str(234));
			gateway.sendSmallInts((short) (action == ACTION_IM_LOGIN ? 206 : 302), IM_CODES[k], presenceStatus, false);
			break;
		case ACTION_IM_EDIT:
			returnScreen = screen;
			form = new ItemListScreen(str(IM_TITLES[k]), 22, str(IM_NAMES[k]));
			form.setInputValues(accountForm.getStringField((short) IM_USER_TAGS[k]),
					accountForm.getStringField((short) IM_PASSWORD_TAGS[k]));
			screen = 22;
			break;
		case ACTION_IM_REMOVE:
			// step 3: the reply to the emptied account (907) marks the network unconfigured
			imSetupStep = 3;
			saveImAccount("", "");
			break;
		}
	}

	/** Form 22's user name and password into the network's account (906's packet), sent as 907. */
	private void saveImAccount(String user, String password) {
		int k = imNetwork - 85;
		accountForm.addField(new TypedValue((short) IM_USER_TAGS[k], user));
		accountForm.addField(new TypedValue((short) IM_PASSWORD_TAGS[k], password));
		showProgress(1, str(234));
		gateway.sendImAccounts();
	}

	/**
	 * Signs in (206) to the next network from imNetwork on that is set up (its setting, and the
	 * gateway's flag) and not online; the reply moves on to the one after. After the last one the
	 * chain ends (step 4).
	 */
	public void nextImNetwork() {
		while (imNetwork < 89 && !(imConfigured(imNetwork) && !imOnline(imNetwork)
				&& getIntSetting(IM_SETTINGS[imNetwork - 85]) == 1)) {
			imNetwork++;
		}
		if (imNetwork < 89) {
			gateway.sendSmallInts((short) 206, IM_CODES[imNetwork - 85], presenceStatus, false);
		} else {
			imSetupStep = 4;
			hideProgress();
		}
	}

	/** The menu of network imNetwork: sign in or out, change or remove its account. */
	public MenuList createImMenu() {
		int k = imNetwork - 85;
		MenuList menu = new MenuList(1, str(IM_NAMES[k]));
		menu.addItem(-1, str(imOnline(imNetwork) ? 345 : 175), (byte) 1, null,
				imOnline(imNetwork) ? ACTION_IM_LOGOUT : ACTION_IM_LOGIN, false, null);
		menu.addItem(-1, str(45), (byte) 1, null, ACTION_IM_EDIT, false, null);
		menu.addItem(-1, str(417), (byte) 1, null, ACTION_IM_REMOVE, false, null);
		menu.reset();
		return menu;
	}

	private void formKey(int action, boolean select, boolean back) {
		ItemListScreen f = isFormScreen(screen) ? form : infoScreen;
		if (f == null) {
			return;
		}
		if (action == UP) {
			f.selectPrevious();
		} else if (action == DOWN) {
			f.selectNext();
		} else if (back) {
			formBack();
		} else if (select && f == form) {
			fireFormItem(form.getSelectedIndex());
		}
	}

	private void formBack() {
		if (screen == 54 || screen == 15) {
			return;
		}
		int next = returnScreen;
		if (!isFormScreen(next) && next != 10 && next != 6 && next != 55) {
			next = getIntSetting(10) == -1 ? 54 : (userName != null ? 10 : 15);
		}
		screen = next;
	}

	private static String str(int id) {
		return UiDrawing.getStringResource(id);
	}

	/** The value of the form's text field keyed by string id. */
	public String fieldValue(int keyId) {
		for (int i = 0; i < form.getItemCount(); i++) {
			int type = form.getItemType(i);
			if ((type == 0 || type == 1 || type == 9 || type == 16) && str(keyId).equals(form.getItemKey(i))) {
				String v = form.getItemValue(i);
				return v != null ? v : "";
			}
		}
		return "";
	}

	/** Whether the form's checkbox keyed by string id is checked. */
	public boolean isChecked(String key) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 6 && key.equals(form.getItemValue(i))) {
				return form.isItemSelected(i);
			}
		}
		return false;
	}

	private void setChecked(String key, boolean on) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 6 && key.equals(form.getItemValue(i))) {
				form.setItemSelected(i, on);
			}
		}
	}

	/** Fire on form entry n: fields open the editor, checkboxes toggle, buttons and links act. */
	public void fireFormItem(int n) {
		if (n < 0 || n >= form.getItemCount()) {
			return;
		}
		int type = form.getItemType(n);
		switch (type) {
		case 0:
		case 1:
		case 9:
		case 16:
			editIndex = n;
			showEditBox(form.getItemKey(n), form.getItemValue(n), 256,
					type == 1 ? TextField.PASSWORD : type == 9 ? TextField.PHONENUMBER : TextField.ANY, 0);
			return;
		case 6: {
			boolean on = !form.isItemSelected(n);
			form.setItemSelected(n, on);
			String key = form.getItemValue(n);
			if (form.type == 13 && on) {
				setChecked(str(key.equals(str(299)) ? 141 : 299), false);
			}
			return;
		}
		case 12:
			chooseGroup(n);
			return;
		case 3:
		case 5:
		case 10:
			formAction(form.type, form.getItemKey(n), n);
		}
	}

	private void formAction(int type, String caption, int n) {
		if (caption == null) {
			return;
		}
		if (form == profileForm) {
			ownForm(type, caption);
			return;
		}
		switch (type) {
		case 54:
			if (caption.equals(str(305))) {
				screen = 49;
				GatewayClient.connectAttempt = 1;
				showProgress(1, str(330));
				gateway.sendEmpty((short) 2);
			} else if (caption.equals(str(181))) {
				returnScreen = 54;
				screen = 13;
			}
			break;
		case 13:
			if (caption.equals(str(72))) {
				testConnection(fieldValue(279).trim(), fieldValue(229).trim(), isChecked(str(141)));
			}
			break;
		case 43:
			if (caption.equals(str(175))) {
				screen = 15;
			} else if (caption.equals(str(244))) {
				register();
			}
			break;
		case 15:
			if (caption.equals(str(175))) {
				login();
			} else if (caption.equals(str(243))) {
				register();
			} else if (caption.equals(str(77))) {
				returnScreen = 15;
				screen = 13;
			} else if (caption.equals(str(123))) {
				returnScreen = 15;
				screen = 14;
			}
			break;
		case 14:
			if (caption.equals(str(80))) {
				gateway.sendPasswordReminder(fieldValue(189));
			}
			break;
		case 30:
			if (caption.equals(str(296))) {
				if (!isChecked("TC")) {
					showDialog(str(143), 30, str(113), 30, 2);
					return;
				}
				showProgress(1, str(73));
				gateway.sendRegistration(fieldValue(318), fieldValue(225), fieldValue(189), fieldValue(259),
						ItemListScreen.resources != null ? ItemListScreen.resources.getStringField((short) 2) : null);
			} else if (caption.equals(str(140))) {
				screen = 15;
			}
			break;
		case 57:
		case 52:
		case 9:
		case 11:
		case 56:
		case 8:
			contactsForm(type, caption);
			break;
		case 22:
			if (caption.equals(str(257))) {
				saveImAccount(fieldValue(318), fieldValue(225));
			}
			break;
		case 17:
		case 23:
		case 40:
		case 53:
			ownForm(type, caption);
			break;
		}
	}

	/** Form 13: connect to what the user typed, in socket mode or HTTP mode. */
	private void testConnection(String host, String port, boolean http) {
		Main.connectionMode = http ? Main.httpMode : Main.socketMode;
		GatewayClient.gatewayHost = host;
		GatewayClient.gatewayPort = port;
		if (http) {
			GatewayClient.gatewayUrl = "http://" + host + (port.length() > 0 ? ":" + port : "") + "/";
		}
		GatewayClient.connectAttempt = 1;
		showProgress(1, str(330));
		gateway.sendEmpty((short) 2);
	}

	private void register() {
		showProgress(1, str(73));
		gateway.sendHandshake();
	}

	/** Form 15: stores the three options and logs in. */
	private void login() {
		String user = fieldValue(318).trim();
		String password = fieldValue(225);
		setIntSetting(1, isChecked(str(258)) ? 1 : 0);
		setIntSetting(16, isChecked(str(28)) ? 1 : 0);
		setIntSetting(13, isChecked(str(176)) ? 1 : 0);
		presenceStatus = getIntSetting(13) == 1 ? 99 : 1;
		if (user.length() == 0) {
			// Refused: the form focuses the empty field.
			form.setInputValues(user, password);
			return;
		}
		showProgress(1, str(73));
		gateway.sendLogin(user, password);
	}

	// =====================================================================================
	// Files and camera: the phone's files (FileBrowser) and camera (SnapshotCapture) from the
	// main menu; the picture they give is uploaded (504)
	// =====================================================================================

	public static final int SCREEN_CAMERA = 62;
	/** Menu actions, numbered like their labels. */
	public static final int ACTION_FILES = 360, ACTION_CAMERA = 361, ACTION_SEND_PICTURE = 362;

	/** The camera: its viewfinder (cameraForm), then its photo on this canvas. */
	public SnapshotCapture camera;
	Command captureCommand;
	/** The screen the files or the camera were opened from; Back goes there. */
	private int mediaReturn;

	/** The main menu's entries for what the phone has: file access, a camera. */
	private void addMediaItems(MenuList menu) {
		if (UiDrawing.supportsFileConnection()) {
			menu.addItem(-1, str(360), (byte) 1, null, ACTION_FILES, false, null);
		}
		if (UiDrawing.supportsVideoCapture()) {
			menu.addItem(-1, str(361), (byte) 1, null, ACTION_CAMERA, false, null);
		}
		// the moves need the window of visible rows, as after GatewayClient's participants popup
		menu.reset();
	}

	private void mediaAction(int action) {
		closeMenu();
		if (action == ACTION_FILES) {
			openFiles();
		} else if (action == ACTION_CAMERA) {
			openCamera();
		} else if (action == ACTION_SEND_PICTURE) {
			sendPicture(screen == SCREEN_FILES ? fileBrowser.imageData : camera.snapshot);
		}
	}

	/** Shows the file browser where it was left; the first time it lists the roots. */
	private void openFiles() {
		mediaReturn = screen;
		boolean first = fileBrowser == null;
		if (first) {
			fileBrowser = new FileBrowser(this);
		}
		fileBrowser.viewMode = 0;
		screen = SCREEN_FILES;
		if (first) {
			fileBrowser.start();
		}
	}

	/** Shows the camera's viewfinder on cameraForm; its Capture command takes the photo. */
	private void openCamera() {
		cameraForm = new Form(str(277));
		try {
			camera = new SnapshotCapture(this);
		} catch (Exception e) {
			showDialog(e.getMessage(), returnScreen, str(113), screen, 2);
			return;
		}
		mediaReturn = screen;
		screen = SCREEN_CAMERA;
		captureCommand = new Command(str(363), Command.OK, 1);
		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(cancelCommand);
		cameraForm.setCommandListener(this);
		display.setCurrent(cameraForm);
	}

	private void cameraCommand(Command c) {
		if (c == captureCommand) {
			cameraForm.removeCommand(captureCommand);
			camera.start();
		} else {
			leaveMedia();
		}
	}

	/**
	 * Keys on the file browser and on the camera's photo: Back leaves a picture for the list, or
	 * the screen; fire (or Menu) on a loaded picture or a taken photo offers Send.
	 */
	private void mediaKey(int action, boolean select, boolean back) {
		if (back) {
			if (screen == SCREEN_FILES && fileBrowser.viewMode == 1) {
				fileBrowser.viewMode = 0;
			} else {
				leaveMedia();
			}
		} else if (screen == SCREEN_CAMERA) {
			// once the photo was taken
			if (select && camera.status == SnapshotCapture.STATUS_SNAPSHOT) {
				openMenu(1, str(277), new int[] { ACTION_SEND_PICTURE }, new int[] { 362 });
			}
		} else if (action == UP) {
			fileBrowser.scrollUp();
		} else if (action == DOWN) {
			fileBrowser.scrollDown();
		} else if (action == LEFT) {
			fileBrowser.scrollLeft();
		} else if (action == RIGHT) {
			fileBrowser.scrollRight();
		} else if (select && fileBrowser.viewMode == 0) {
			fileBrowser.select();
		} else if (select && fileBrowser.imageData != null && fileBrowser.pendingAction != 2) {
			openMenu(1, str(277), new int[] { ACTION_SEND_PICTURE }, new int[] { 362 });
		}
	}

	private void leaveMedia() {
		boolean fromCamera = screen == SCREEN_CAMERA;
		screen = mediaReturn;
		if (fromCamera) {
			camera.release();
		}
		closeForm();
	}

	/** Uploads a picture (504); the gateway's answer opens the page that shows it. */
	private void sendPicture(byte[] data) {
		showProgress(1, str(234));
		gateway.sendWithBytes((short) 1, data, (short) -1, (byte) 0);
	}

	// =====================================================================================
	// Members the gateway calls
	// =====================================================================================

	public void switchTab(int n) {
		tabs.selectItem(n < tabs.items.size() ? n : tabs.selected);
	}

	public void closeChats() {
		while (tabs.items.size() > 3) {
			tabs.removeItem(tabs.items.size() - 1);
		}
	}

	/** The connection dropped: offline, and a signed-in user is back on the login form. */
	public void onConnectionLost() {
		presenceStatus = 99;
		firstImOnline = secondImOnline = thirdImOnline = fourthImOnline = false;
		if (userName != null) {
			userName = null;
			gateway.resetSession();
			dialogNext = screen;
		}
		refresh(Integer.MAX_VALUE);
	}

	/**
	 * 920 with 5: the start's reading of the saved settings, language and theme again, with the
	 * lists' colours; the session stays and the contacts tab shows.
	 */
	public void restartUi() {
		loadSettings();
		settings.avatarsEnabled = getIntSetting(14) != 0;
		applyLanguage(language);
		theme = loadTheme(!hasTheme());
		UiDrawing.clearImageCache();
		contactView.loadColors();
		tabs.loadColors();
		colorCache.clear();
		tabs.selectItem(0);
	}

	/** The gateway ends the login's popup message after its 5 s. */
	public void hidePopup() {
		popupMessage = null;
		if (dialog != null && dialogTag == TAG_POPUP) {
			dialog = null;
		}
		refresh(Integer.MAX_VALUE);
	}

	/** A notice of the program itself: shown like the gateway's alerts (5). */
	public void showNotice(String text) {
		notices.addElement(new Record((byte) 2, (byte) 0, str(144), (byte) 0, text));
		refresh(Integer.MAX_VALUE);
	}

	/** Push 502: an item sent to the user (f1 sender, f2 its page, f3 what it is); Yes opens the page. */
	public void showIncoming(Packet p) {
		offerLink(p.getStringField((short) 1), p.getStringField((short) 3), p.getStringField((short) 2));
	}

	/** Push 916: a link shared with the user (f1 title, f2 address); Yes opens it. */
	public void showLink(String title, String url) {
		offerLink(title, url, url);
	}

	// =====================================================================================
	// Page browser: the page screen (48), its pages fetched over HTTP, keys, history and menus
	// =====================================================================================

	/** Menu actions of the page browser: the services page (910), a page's menu, a menu's link. */
	public static final int ACTION_SERVICES = 370, ACTION_PAGE_MENU = 371, ACTION_PAGE_LINK = 372;

	/**
	 * The page asked for last and its number (the answers to earlier ones are dropped), and the
	 * screen the page screen was entered from (-1: not shown).
	 */
	String pageRequest;
	private int pageLoads;
	private int pageReturn = -1;

	/**
	 * Shows the page at url on the page screen: fetched in the background by HTTP GET, or POST
	 * with post as the body; remember keeps it in the page history. Entering the page screen from
	 * another screen starts a fresh history.
	 */
	public void openUrl(final String url, final String post, final boolean remember) {
		if (screen != 48 || pageReturn == -1) {
			pageReturn = screen != 48 ? screen : 10;
			PageView.clearHistory();
			PageView.reset();
		}
		screen = 48;
		pageRequest = url;
		pageView.start(false);
		final int load = ++pageLoads;
		new Thread() {
			public void run() {
				loadPage(url, post, remember, load);
			}
		}.start();
		refresh(Integer.MAX_VALUE);
	}

	/** The page loader entry point; the gateway calls it right after openUrl for the same page. */
	public void open(String url, String post) {
		if (!url.equals(pageRequest)) {
			openUrl(url, post, true);
		}
	}

	/** A page image fetched through the gateway (999); the loading ends with the last one. */
	public void onLookupResult(byte[] data, int tag, int type) {
		pageView.onImageLoaded(data, tag, type);
		if (imageIndex > imageCount) {
			pageView.stop();
		}
	}

	/** The background part of openUrl: fetches the page, then lays it out on the event thread. */
	private void loadPage(final String url, String post, final boolean remember, final int load) {
		HttpConnection c = null;
		String text = null;
		try {
			c = (HttpConnection) Connector.open(url);
			if (post != null) {
				byte[] body = post.getBytes("UTF-8");
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream in = c.openInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
				text = new String(buf.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			// text stays null: the page could not be had
		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		final String page = text;
		display.callSerially(new Runnable() {
			public void run() {
				// a page asked for later (a link or Back while this one loaded) takes its place
				if (load == pageLoads) {
					showPage(url, page, remember);
				}
			}
		});
	}

	/** Lays out a fetched page, one tag or text run a line, and shows it; null text: it failed. */
	void showPage(String url, String text, boolean remember) {
		if (text == null) {
			pageView.stop();
			showDialog(str(371), 0, str(113), UiDrawing.hasElements(PageView.rawLines) ? 48 : pageReturn, 2);
			return;
		}
		PageView.reset();
		for (int start = 0; start < text.length();) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			PageView.rawLines.addElement(text.substring(start, end));
			start = end + 1;
		}
		PageView.baseUrl = UiDrawing.baseUrlOf(url);
		PageView.title = url;
		PageView.statusText = null;
		pageView.scrollX = 0;
		pageView.layout(Image.createImage(1, 1).getGraphics());
		if (remember) {
			pageView.pushHistory(PageView.title, url);
		}
		if (PageView.images.size() == 0) {
			pageView.stop();
		}
	}

	/** The page screen: the page, with its title in the header. */
	private void paintPage(Graphics g) {
		pageView.paint(g, false);
		g.setClip(0, 0, screenWidth, headerHeight);
		int[] shades = UiDrawing.interpolateColors(UiDrawing.getIntResource(62), UiDrawing.getIntResource(63),
				headerHeight);
		for (int i = 0; i < headerHeight; i++) {
			g.setColor(shades[i]);
			g.drawLine(0, i, screenWidth, i);
		}
		if (PageView.title != null) {
			g.setFont(smallFont);
			g.setColor(UiDrawing.getIntResource(64));
			g.drawString(truncateToWidth(PageView.title, screenWidth - 4, g), screenWidth / 2,
					(headerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Keys on the page screen; an open drop-down list of the page takes them first. */
	private void pageKey(int keyCode, int action, boolean back) {
		if (menuOpen) {
			if (action == UP) {
				pageView.selectPrevious();
			} else if (action == DOWN) {
				pageView.selectNext();
			} else if (action == FIRE || back) {
				if (action == FIRE) {
					pageView.clearField();
				}
				menuOpen = false;
			}
		} else if (action == UP) {
			pageView.selectPrevious();
		} else if (action == DOWN) {
			pageView.selectNext();
		} else if (action == LEFT || action == RIGHT) {
			scrollPage(action == RIGHT);
		} else if (action == FIRE && PageView.selectedIndex != -1) {
			// A link gives {"0", url, null}, a form {"1", url, body or null}; fields act in place.
			String[] request = pageView.activateSelected();
			if (request != null && request[1] != null) {
				openUrl(request[1], request[2], true);
			}
		} else if (keyCode == -6) {
			openPageMenus();
		} else if (back) {
			pageBack();
		}
	}

	/** Left/right: across a page wider than the screen, 20 pixels a step, else a page up/down. */
	private void scrollPage(boolean right) {
		int max = PageView.imageExtent - PageView.contentWidth;
		if (right && pageView.scrollX < max) {
			pageView.scrollX = Math.min(pageView.scrollX + 20, max);
		} else if (!right && pageView.scrollX > 0) {
			pageView.scrollX = Math.max(pageView.scrollX - 20, 0);
		} else if (right) {
			pageView.scrollDown();
		} else {
			pageView.scrollUp();
		}
	}

	/** Back: the page before in the history, or the screen the pages were opened from. */
	private void pageBack() {
		String[] previous = pageView.popHistory(0);
		if (previous != null) {
			openUrl(previous[1], null, false);
		} else {
			pageView.stop();
			screen = pageReturn;
			pageReturn = -1;
		}
	}

	/** Menu key on a page: a list of its menus (<menu label>), each opening its items. */
	private void openPageMenus() {
		if (!UiDrawing.hasElements(PageView.menus)) {
			return;
		}
		MenuList list = new MenuList(1, str(91));
		for (int i = 0; i < PageView.menus.size(); i++) {
			list.addItem(-1, ((MenuList) PageView.menus.elementAt(i)).subtitle, (byte) 1, null, ACTION_PAGE_MENU,
					true, null);
		}
		list.reset();
		popups.addElement(list);
	}

	private void pageMenuAction(MenuList menu, int action) {
		if (action == ACTION_SERVICES) {
			gateway.sendTypedText((byte) 1, null);
		} else if (action == ACTION_PAGE_MENU) {
			// Page menus are built unmeasured (MenuList's 3-string constructor), so they are rebuilt.
			MenuList items = (MenuList) PageView.menus.elementAt(menu.selected);
			MenuList list = new MenuList(1, items.getHeader());
			for (int i = 0; i < items.getItemCount(); i++) {
				list.addItemFlagged(-1, items.getItemText(i), (byte) 1, null, ACTION_PAGE_LINK,
						items.isItemDivided(i), items.getItemDetail(i), false);
			}
			list.reset();
			popups.addElement(list);
		} else {
			openUrl(menu.getItemDetail(menu.selected), null, true);
		}
	}

	public void refreshImages() {
		synchronized (imageLoader) {
			imageLoader.notify();
		}
	}

	/** Asks the gateway for an emoticon image by its key. */
	public void requestImage(String key) {
		gateway.sendWithText((short) 913, key);
	}

	/** Asks the gateway for an avatar image; it is cached when it arrives. */
	public void requestImage(String resource, int id, boolean show) {
		gateway.sendLookup(resource, id, show);
	}

	public void setContactPresence(int contactId, byte presence) {
		refresh(REGION_BODY);
	}
}
