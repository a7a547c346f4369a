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

import unnamed.FileBrowser;
import unnamed.ImageGrid;
import unnamed.ItemListScreen;
import unnamed.MenuList;
import unnamed.MessageList;
import unnamed.MessageList2;
import unnamed.MessageList3;
import unnamed.Packet;
import unnamed.PageView;
import unnamed.ProtocolMessage;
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
	public static int userPresence = 99;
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
	public static boolean detailGatewayEnabled, extraGatewayEnabled, hintGatewayEnabled, noteGatewayEnabled;
	public static boolean detailGatewayOnline, extraGatewayOnline, hintGatewayOnline, noteGatewayOnline;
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
	public MessageList2 tabs;
	public MessageList messages;
	public MessageList3 roomList;
	public ImageGrid imageLoader;
	public PageView pageView;
	public FileBrowser fileBrowser;
	public ItemListScreen form;
	public ItemListScreen infoScreen;
	public Form cameraForm;
	public final Vector popups = new Vector();
	public WaitDialog statusLine;
	private boolean progressShown;
	private TextPopup dialog;
	private int dialogTag;
	private int dialogNext;
	private int dialogStyle;
	public final Settings settings = new Settings();
	public final AppCanvas linkHandler = this;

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
		languageIndex = findLanguage(language);
		applyLanguage(language);
		theme = loadTheme(!hasTheme());
		capabilities = (UiDrawing.supportsFileConnection() ? 1 : 0) | (UiDrawing.supportsVideoCapture() ? 2 : 0);

		statusLine = new WaitDialog(this, 4, null);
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
		gateway = new GatewayClient(this, midlet, contactView, null);
		gateway.resetSession();
		pageView = new PageView(this, gateway);
		gateway.start();
		if (mode == -1) {
			screen = 54;
		}
		refresh(Integer.MAX_VALUE);
	}

	private static void layoutSizes() {
		titleBarHeight = fontHeight + 2;
		headerHeight = titleBarHeight + 6;
		contentHeight = screenHeight - headerHeight;
		listTop = headerHeight;
		listBottom = screenHeight;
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
		String text = new String(readResource(folder + file), 0, 0);
		try {
			text = new String(readResource(folder + file), "UTF-8");
		} catch (Exception e) {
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
				tabs.getItem(tabs.selected).paint(g);
			} else if (tabs.selected == 1) {
				messages.paint(g);
			} else {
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
				statusLine.paint(g, true);
			}
		}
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
			statusLine.paint(g, true);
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
		refresh(Integer.MAX_VALUE);
	}

	public void showProgress(int mode, String text) {
		statusLine.stop();
		statusLine = new WaitDialog(this, mode, text);
		statusLine.start();
		progressShown = true;
		refresh(Integer.MAX_VALUE);
	}

	public void hideProgress() {
		statusLine.stop();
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
			form.setItemText(editIndex, text);
		}
		refresh(Integer.MAX_VALUE);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == editBox) {
			if (c == okCommand) {
				editDone(editBox.getString());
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

	private void contactsKey(int action, boolean select, boolean back) {
	}

	private void addContactItems(MenuList menu) {
	}

	private void contactsAction(MenuList menu, int action) {
	}

	// ---- Chats, feed and emoticons (screens 6, 7, tab 1): actions 150-199 ----

	private void chatKey(int action, boolean select, boolean back) {
	}

	private void feedKey(int action, boolean select, boolean back) {
	}

	private void emoticonKey(int action, boolean select, boolean back) {
	}

	private void addChatItems(MenuList menu) {
	}

	private void chatAction(MenuList menu, int action) {
	}

	// ---- Rooms and group chats (screen 55, room tabs): actions 200-249 ----

	private void roomsShown() {
	}

	private void roomsKey(int action, boolean select, boolean back) {
	}

	private void addRoomItems(MenuList menu) {
	}

	private void roomsAction(MenuList menu, int action) {
	}

	// ---- Own status, profile, settings, notices, info, theme, language: actions 250-299 ----

	private void addAccountItems(MenuList menu) {
	}

	private void accountAction(MenuList menu, int action) {
	}

	// ---- IM networks: actions 300-349 ----

	private void addImItems(MenuList menu) {
	}

	private void imAction(MenuList menu, int action) {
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
				String v = form.getItemText(i);
				return v != null ? v : "";
			}
		}
		return "";
	}

	/** Whether the form's checkbox keyed by string id is checked. */
	public boolean isChecked(String key) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 6 && key.equals(form.getItemText(i))) {
				return form.isItemSelected(i);
			}
		}
		return false;
	}

	private void setChecked(String key, boolean on) {
		for (int i = 0; i < form.getItemCount(); i++) {
			if (form.getItemType(i) == 6 && key.equals(form.getItemText(i))) {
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
			showEditBox(form.getItemKey(n), form.getItemText(n), 256,
					type == 1 ? TextField.PASSWORD : type == 9 ? TextField.PHONENUMBER : TextField.ANY, 0);
			return;
		case 6: {
			boolean on = !form.isItemSelected(n);
			form.setItemSelected(n, on);
			String key = form.getItemText(n);
			if (form.type == 13 && on) {
				setChecked(str(key.equals(str(299)) ? 141 : 299), false);
			}
			return;
		}
		case 5:
		case 10:
			formAction(form.type, form.getItemKey(n), n);
		}
	}

	private void formAction(int type, String caption, int n) {
		if (caption == null) {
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
				gateway.sendNameRequest(fieldValue(189));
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
		// the moves need the window of visible rows, as after GC's participants popup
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
			// status 2: the photo was taken
			if (select && camera.status == 2) {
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
	// Members the gateway calls for parts that later work completes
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

	public void restartUi() {
		gateway.resetSession();
		refresh(Integer.MAX_VALUE);
	}

	public void hidePopup() {
		popupMessage = null;
		refresh(Integer.MAX_VALUE);
	}

	public void showNotice(String text) {
		showDialog(text, 0, null, screen, 1);
	}

	public void showIncoming(Packet p) {
		refresh(Integer.MAX_VALUE);
	}

	public void showLink(String title, String url) {
		openUrl(url, null, true);
	}

	public void joinChat(String room) {
		gateway.sendWithText((short) 705, room);
	}

	// =====================================================================================
	// Page browser: the page screen (48), its pages fetched over HTTP, keys, history and menus
	// =====================================================================================

	/** Menu actions of the page browser: the services page (910), a page's menu, a menu's link. */
	public static final int ACTION_SERVICES = 370, ACTION_PAGE_MENU = 371, ACTION_PAGE_LINK = 372;

	/** The page asked for last, and the screen the page screen was entered from (-1: not shown). */
	String pageRequest;
	private int pageReturn = -1;

	/**
	 * Shows the page at url on the page screen: fetched in the background by HTTP GET, or POST
	 * with post as the body; flag keeps it in the page history. Entering the page screen from
	 * another screen starts a fresh history.
	 */
	public void openUrl(String url, String post, boolean flag) {
		if (screen != 48 || pageReturn == -1) {
			pageReturn = screen != 48 ? screen : 10;
			PageView.clearHistory();
			PageView.reset();
		}
		screen = 48;
		pageRequest = url;
		pageView.start(false);
		final String u = url, p = post;
		final boolean remember = flag;
		new Thread() {
			public void run() {
				loadPage(u, p, remember);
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
	private void loadPage(final String url, String post, final boolean remember) {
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
				showPage(url, page, remember);
			}
		});
	}

	/** Lays out a fetched page, one tag or text run a line, and shows it; null text: it failed. */
	void showPage(String url, String text, boolean remember) {
		if (!url.equals(pageRequest)) {
			// a page asked for later (a link or Back while this one loaded) takes its place
			return;
		}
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
		pageView.paint(Image.createImage(1, 1).getGraphics());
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

	public void nextImNetwork() {
		imSetupStep = 4;
	}

	public MenuList createImMenu() {
		return new MenuList(44, UiDrawing.getStringResource(imNetwork == 85 ? 197 : imNetwork == 86 ? 333
				: imNetwork == 87 ? 136 : 17));
	}
}
