package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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

	/** Cached bytes of an image fetched through the gateway, or null. */
	public static byte[] readCache(String name) {
		return name == null ? null : readStore(cacheStore(name));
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
	private void ensureForm() {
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
			pageView.paint(g, true);
			break;
		case SCREEN_FILES:
			fileBrowser.paint(g);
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
		} else if (keyCode == -6 && (screen == 10 || screen == 55 || screen == 6 || screen == 15 || screen == 54)) {
			openMainMenu();
		} else if (isFormScreen(screen) || (screen >= 12 && screen <= 36 && infoScreen != null
				&& (screen == 12 || screen == 18 || screen == 35 || screen == 36))) {
			formKey(action, select && keyCode != -6 || keyCode == -6, back);
		}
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
		popups.addElement(menu);
		return menu;
	}

	/** The main menu: what the signed-in screens offer, or just exit before login. */
	private void openMainMenu() {
		if (userName == null || screen == 15 || screen == 54) {
			openMenu(1, str(91), new int[] { ACTION_EXIT }, new int[] { 346 });
		} else {
			openMenu(1, str(91), new int[] { ACTION_LOGOUT, ACTION_EXIT }, new int[] { 345, 346 });
		}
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
		}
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

	public void onConnectionLost() {
		presenceStatus = 99;
		firstImOnline = secondImOnline = thirdImOnline = fourthImOnline = false;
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
		openUrl(url, null, false);
	}

	public void joinChat(String room) {
		gateway.sendWithText((short) 705, room);
	}

	public void openUrl(String url, String post, boolean flag) {
		refresh(Integer.MAX_VALUE);
	}

	/** The page loader entry point (same as openUrl). */
	public void open(String url, String post) {
	}

	public void onLookupResult(byte[] data, int tag, int type) {
		pageView.onImageLoaded(data, tag, type);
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
