// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads (GatewayClient.processResponses and the senders next to it); nothing here is copied from a
// real gateway. This file: the state the stand-in keeps and the helpers that build packets from it.
package gateway;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Packet;
import unnamed.TypedValue;

final class Store {
	static final int NEW = 0, CHALLENGED = 1, ONLINE = 2, SYNCED = 3;
	static final byte OFFLINE = 99;

	/** The four simulated IM networks, with every tag the client uses for each of them. */
	static final class Net {
		final String label;
		final byte code, tag203, handleTag402, presTag402, presTag404, userTag906, pwTag906, msgType;

		Net(String label, int code, int tag203, int handle, int pres402, int pres404, int user906, int pw906, int msgType) {
			this.label = label;
			this.code = (byte) code;
			this.tag203 = (byte) tag203;
			this.handleTag402 = (byte) handle;
			this.presTag402 = (byte) pres402;
			this.presTag404 = (byte) pres404;
			this.userTag906 = (byte) user906;
			this.pwTag906 = (byte) pw906;
			this.msgType = (byte) msgType;
		}
	}

	static final Net[] NETS = {
		new Net("IM1", 2, 6, 14, 15, 3, 15, 16, 4),
		new Net("IM2", 4, 8, 18, 19, 5, 18, 19, 6),
		new Net("IM3", 6, 17, 22, 23, 7, 24, 25, 8),
		new Net("IM4", 3, 7, 16, 17, 4, 21, 22, 5),
	};

	static Net netByCode(int code) {
		for (Net n : NETS) if (n.code == code) return n;
		return null;
	}

	static Net netByMsgType(int type) {
		for (Net n : NETS) if (n.msgType == type) return n;
		return null;
	}

	static final class ImLogin {
		String user = "", password = "";
		int state; // 0 none, 1 configured, 2 online
		boolean remember;
		byte presence = 1;
	}

	static final class Account {
		int id;
		String username, password, displayName, phone, verifyCode, statusText, avatarRef;
		boolean verified;
		byte presence = 1;
		int listVersion = 1, loginCount;
		long lastLogin;
		final Set<String> blocked = new HashSet<String>(); // lower-case usernames
		final Set<Integer> authorized = new HashSet<Integer>(); // may see my presence
		final Map<Byte, ImLogin> im = new HashMap<Byte, ImLogin>();
		final List<Packet> offline = new ArrayList<Packet>();
		final Map<Short, Notice> notices = new LinkedHashMap<Short, Notice>();
		final Map<Byte, String> ids = new HashMap<Byte, String>(); // net code -> own ID there (profile)
		Session session;

		ImLogin im(Net n) {
			ImLogin l = im.get(n.code);
			if (l == null) im.put(n.code, l = new ImLogin());
			return l;
		}

		String nick() {
			return displayName != null && displayName.length() > 0 ? displayName : username;
		}
	}

	static final class Group {
		int id, ownerId;
		String name;
	}

	static final class Contact {
		int id, ownerId, groupId = -1;
		String name, phone, user, requestText;
		byte flag;
		final Map<Byte, String> handles = new HashMap<Byte, String>(); // net code -> handle
	}

	static final class ContactRequest {
		int fromId, toId;
		String message;
		long time;
	}

	static final class Notice {
		short id;
		byte kind;
		String title, url, text;
	}

	static final class Room {
		String name, topic, category;
		int capacity, ownerId;
		final Set<Integer> moderators = new HashSet<Integer>();
		final Set<Session> members = new LinkedHashSet<Session>();
	}

	static final class GroupChat {
		String name;
		int creatorId;
		final Set<Integer> members = new LinkedHashSet<Integer>();
		final Set<Integer> invited = new HashSet<Integer>();
	}

	static final class FeedItem {
		int authorId;
		long time;
		String html;
	}

	static final class Media {
		int id, ownerId, kind;
		byte[] bytes;
		String mime, ext;
		long time;
	}

	static final class Emoticon {
		String key, aliases, hint;
		byte[] png;
	}

	static final class Captcha {
		String code;
		long expiry;
	}

	static final class OutboxItem {
		String from, address, text, channel;
		long time;
	}

	// --- state ---------------------------------------------------------------------------------
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // lower-case username
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
	final List<ContactRequest> requests = new ArrayList<ContactRequest>();
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>(); // lower-case name
	final Map<String, GroupChat> chats = new LinkedHashMap<String, GroupChat>();
	final List<FeedItem> feed = new ArrayList<FeedItem>();
	final Map<Integer, Media> media = new LinkedHashMap<Integer, Media>();
	final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
	final List<OutboxItem> outbox = new ArrayList<OutboxItem>();
	final List<String> passwordResets = new ArrayList<String>();
	final Map<String, Session> httpSessions = new HashMap<String, Session>();
	/** Ended HTTP sessions whose last pushes (e.g. a kick's 301) wait for their final poll. */
	final Map<String, Session> parting = new HashMap<String, Session>();
	final Set<Session> sessions = new LinkedHashSet<Session>();
	List<Emoticon> emoticons = new ArrayList<Emoticon>();
	int imageSetVersion = 1;
	int nextAccountId = 1, nextContactId = 1, nextGroupId = 1, nextMediaId = 1, nextChat = 1;
	short nextNoticeId = 1;

	// --- operator data (read from the data dir) ------------------------------------------------
	final File dataDir;
	final Map<Integer, String> infoTexts = new HashMap<Integer, String>();
	final List<String[]> menus = new ArrayList<String[]>();
	final List<String[]> welcomeNotices = new ArrayList<String[]>();
	final Map<Integer, String> serviceTitles = new LinkedHashMap<Integer, String>();
	String newsTitle, newsText, motd;
	boolean motdPopup; // 203 f4: 1 shows the message as a popup, 0 keeps it in the inbox
	Packet theme;
	int httpPort;

	/** Sessions whose queues got packets during the current handling; flushed after the lock. */
	final Set<Session> dirty = new LinkedHashSet<Session>();
	/** The session whose request is being handled: its pushes go after the direct replies. */
	Session current;
	final List<Packet> currentAfter = new ArrayList<Packet>();

	final SecureRandom random = new SecureRandom();

	Store(File dataDir) {
		this.dataDir = dataDir;
	}

	// --- data files ----------------------------------------------------------------------------
	String readText(String name) {
		File f = new File(dataDir, name);
		if (!f.isFile()) return null;
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "");
		} catch (IOException e) {
			return null;
		}
	}

	/** Lines of a data file without blanks and # comments, split at '|'. */
	List<String[]> readTable(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		String text = readText(name);
		if (text == null) return rows;
		for (String line : text.split("\n")) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	void loadData() {
		loadTexts();
		for (String[] r : readTable("rooms.txt")) {
			Room room = new Room();
			room.name = clean(r[0].trim());
			room.topic = r.length > 1 ? r[1] : "";
			room.capacity = r.length > 2 ? Integer.parseInt(r[2].trim()) : 20;
			room.category = r.length > 3 ? r[3].trim() : "";
			rooms.put(room.name.toLowerCase(), room);
		}
		loadEmoticons();
		loadTheme("theme.pkt");
	}

	void loadTexts() {
		infoTexts.clear();
		for (int k : new int[] { 1, 2, 5 }) {
			String t = readText("info/info-" + k + ".txt");
			if (t != null) infoTexts.put(k, t.trim());
		}
		menus.clear();
		menus.addAll(readTable("menus.txt"));
		welcomeNotices.clear();
		welcomeNotices.addAll(readTable("notices.txt"));
		serviceTitles.clear();
		for (String[] r : readTable("services.txt")) serviceTitles.put(Integer.parseInt(r[0].trim()), r[1]);
		loadNews();
		motd = readText("motd.txt");
		if (motd != null && motd.trim().length() == 0) motd = null;
	}

	void loadNews() {
		String t = readText("news.txt");
		if (t == null) return;
		int nl = t.indexOf('\n');
		newsTitle = nl < 0 ? t.trim() : t.substring(0, nl).trim();
		newsText = nl < 0 ? "" : t.substring(nl + 1).trim();
	}

	void loadEmoticons() {
		List<Emoticon> list = new ArrayList<Emoticon>();
		for (String[] r : readTable("emoticons/emoticons.txt")) {
			try {
				Emoticon e = new Emoticon();
				e.png = Files.readAllBytes(new File(dataDir, "emoticons/" + r[0].trim()).toPath());
				e.key = r[1].trim();
				e.aliases = r.length > 2 ? r[2].trim().replaceAll("\\s+", " ") : "";
				e.hint = r.length > 3 ? r[3].trim() : e.key;
				list.add(e);
			} catch (IOException ex) {
				System.err.println("emoticon " + r[0] + ": " + ex);
			}
		}
		emoticons = list;
	}

	void loadTheme(String name) {
		File f = new File(dataDir, name);
		theme = null;
		if (!f.isFile()) return;
		try {
			Packet[] p = Packet.parseAll(Files.readAllBytes(f.toPath()));
			if (p != null && p.length > 0 && p[0].getField((short) 1) != null) {
				theme = p[0];
				theme.id = 1000;
			}
		} catch (Throwable t) {
			System.err.println("theme.pkt unreadable: " + t);
		}
	}

	// --- lookups -------------------------------------------------------------------------------
	Account account(String username) {
		return username == null ? null : accounts.get(username.trim().toLowerCase());
	}

	Account accountById(int id) {
		for (Account a : accounts.values()) if (a.id == id) return a;
		return null;
	}

	/** An account by user name, then by phone number. */
	Account findPerson(String key) {
		if (key == null) return null;
		Account a = account(key);
		if (a != null) return a;
		String digits = key.replaceAll("[^0-9]", "");
		if (digits.length() < 3) return null;
		for (Account b : accounts.values())
			if (b.phone != null && b.phone.replaceAll("[^0-9]", "").equals(digits)) return b;
		return null;
	}

	/** The local account that uses this handle on the given network. */
	Account byHandle(Net n, String handle) {
		if (handle == null || handle.length() == 0) return null;
		for (Account a : accounts.values()) {
			ImLogin l = a.im.get(n.code);
			if (l != null && l.state > 0 && l.user.equalsIgnoreCase(handle)) return a;
		}
		return null;
	}

	/** The logged-in session with this id, in either mode (pages carry ?sid=). */
	Session httpSessionOrSocket(String sid) {
		for (Session s : sessions) if (sid.equals(s.sid) && s.state >= ONLINE) return s;
		return null;
	}

	List<Contact> contactsOf(Account owner) {
		List<Contact> list = new ArrayList<Contact>();
		for (Contact c : contacts.values()) if (c.ownerId == owner.id) list.add(c);
		return list;
	}

	Contact contactFor(Account owner, Account target) {
		for (Contact c : contacts.values())
			if (c.ownerId == owner.id && c.user != null && c.user.equalsIgnoreCase(target.username)) return c;
		return null;
	}

	boolean online(Account a) {
		return a != null && a.session != null && a.session.state >= ONLINE;
	}

	/** What the owner of c sees as the presence of c's account on this network. */
	byte presenceOn(Contact c) {
		Account t = account(c.user);
		Account owner = accountById(c.ownerId);
		if (t == null || owner == null || !online(t) || !t.authorized.contains(owner.id)
				|| t.blocked.contains(owner.username.toLowerCase())) return OFFLINE;
		return t.presence;
	}

	/** What the owner of c sees as the presence of c's handle on network n (once signed in to n). */
	byte presenceOn(Contact c, Net n) {
		Account t = byHandle(n, c.handles.get(n.code));
		ImLogin mine = accountById(c.ownerId) == null ? null : accountById(c.ownerId).im.get(n.code);
		if (t == null || !online(t) || mine == null || mine.state != 2) return OFFLINE;
		ImLogin l = t.im(n);
		return l.state == 2 ? l.presence : OFFLINE;
	}

	/** Accounts c points at, on this network or on any IM network. */
	boolean refersTo(Contact c, Account a) {
		if (c.user != null && c.user.equalsIgnoreCase(a.username)) return true;
		for (Net n : NETS) {
			String h = c.handles.get(n.code);
			ImLogin l = a.im.get(n.code);
			if (h != null && l != null && l.state > 0 && h.equalsIgnoreCase(l.user)) return true;
		}
		return false;
	}

	int pendingCount(Account a) {
		int n = a.notices.size();
		for (ContactRequest r : requests) if (r.toId == a.id) n++;
		return n;
	}

	String randomString(int len, String alphabet) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return b.toString();
	}

	String base() {
		return "http://127.0.0.1:" + httpPort;
	}

	// --- packet builders -----------------------------------------------------------------------
	static Packet pk(int id) {
		return new Packet((short) id);
	}

	static Packet str(Packet p, int tag, String v) {
		if (v != null) p.addField(new TypedValue((short) tag, v));
		return p;
	}

	static Packet i32(Packet p, int tag, int v) {
		p.addField(new TypedValue((short) tag, v));
		return p;
	}

	static Packet i8(Packet p, int tag, int v) {
		p.addField(new TypedValue((short) tag, (byte) v));
		return p;
	}

	static Packet i16(Packet p, int tag, int v) {
		p.addField(new TypedValue((short) tag, (short) v));
		return p;
	}

	static Packet i64(Packet p, int tag, long v) {
		p.addField(new TypedValue((short) tag, v));
		return p;
	}

	static Packet bin(Packet p, int tag, byte[] v) {
		if (v != null) p.addField(new TypedValue((short) tag, v));
		return p;
	}

	static Packet error(String text) {
		return str(pk(0), 2, text);
	}

	static Packet ok(String text) {
		return str(pk(1), 1, text);
	}

	/** Packet 402 for contact c as its owner sees it. */
	Packet contactPacket(Contact c) {
		Packet p = i32(pk(402), 1, c.id);
		if (c.groupId > 0 && groups.containsKey(c.groupId)) i32(p, 2, c.groupId);
		String name = c.name;
		if (name == null || name.length() == 0) name = c.user;
		for (Net n : NETS) if (name == null || name.length() == 0) name = c.handles.get(n.code);
		if (name == null || name.length() == 0) name = c.phone;
		if (name == null || name.length() == 0) name = "contact " + c.id;
		str(p, 3, clean(name));
		str(p, 8, c.phone);
		if (c.user != null && c.user.length() > 0) {
			str(p, 12, c.user);
			i8(p, 13, presenceOn(c));
		}
		for (Net n : NETS) {
			String h = c.handles.get(n.code);
			if (h != null && h.length() > 0) {
				str(p, n.handleTag402, h);
				i8(p, n.presTag402, presenceOn(c, n));
			}
		}
		Account t = account(c.user);
		if (t != null && t.authorized.contains(c.ownerId)) {
			str(p, 27, t.statusText);
			str(p, 28, t.avatarRef);
		}
		return p;
	}

	/** Packet 404 with every presence of contact c. */
	Packet presencePacket(Contact c) {
		Packet p = i32(pk(404), 1, c.id);
		if (c.user != null && c.user.length() > 0) i8(p, 2, presenceOn(c));
		for (Net n : NETS) {
			String h = c.handles.get(n.code);
			if (h != null && h.length() > 0) i8(p, n.presTag404, presenceOn(c, n));
		}
		return p;
	}

	/** Names must not carry the client's RMS markers nor the list separator. */
	static String clean(String s) {
		return s == null ? null : s.replace('\u00a4', ' ').replace('\u00b1', ' ').replace(';', ',');
	}

	static String html(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The emoticon keys and aliases that appear in the text, as written there (the client marks
	 * those strings and asks 913 for each), single-space separated, or null.
	 */
	String emoticonKeys(String text) {
		if (text == null) return null;
		StringBuilder b = new StringBuilder();
		for (Emoticon e : emoticons) {
			if (text.contains(e.key)) b.append(b.length() > 0 ? " " : "").append(e.key);
			if (e.aliases.length() > 0)
				for (String a : e.aliases.split(" ")) if (a.length() > 0 && text.contains(a)) b.append(b.length() > 0 ? " " : "").append(a);
		}
		return b.length() == 0 ? null : b.toString();
	}

	/** 914: f1 key, f2 aliases, f3 hint, f4 the picture. */
	static Packet emoticonPacket(Emoticon e) {
		Packet p = str(str(pk(914), 1, e.key), 3, e.hint);
		if (e.aliases.length() > 0) str(p, 2, e.aliases);
		return bin(p, 4, e.png);
	}

	/** The whole emoticon set, a 914 each, then 915: the client rebuilds its picker from them. */
	List<Packet> emoticonSet() {
		List<Packet> set = new ArrayList<Packet>();
		for (Emoticon e : emoticons) set.add(emoticonPacket(e));
		set.add(pk(915));
		return set;
	}

	/**
	 * Hands the session the emoticon set. The client's request loop takes a 914 for the reply it
	 * waits for, so a socket session gets the set only when the client has been quiet for a while
	 * (GatewayStandIn.serveSocket); an HTTP session gets it in the batch of the current reply (after
	 * the 203 of a login) or of its next poll, which the client reads as a whole.
	 */
	void sendEmoticons(Session s) {
		if (s.http) {
			for (Packet p : emoticonSet()) push(s, p);
		} else {
			s.emoticonsDue = true;
		}
	}

	Emoticon emoticon(String key) {
		if (key == null) return null;
		for (Emoticon e : emoticons) {
			if (e.key.equals(key)) return e;
			for (String a : e.aliases.split(" ")) if (a.equals(key)) return e;
		}
		return null;
	}

	// --- pushes (all called with the Store lock held) ------------------------------------------
	/** Queues a copy of p for t. Presence, status and feed wait for the list sync (Protocol §1.4). */
	void push(Session t, Packet p) {
		if (t == null || t.ended) return;
		Packet q = copy(p);
		if (t.state < SYNCED && (p.id == 404 || p.id == 421 || p.id == 423 || p.id == 422)) {
			t.held.add(q);
		} else if (t == current) {
			currentAfter.add(q);
		} else {
			t.queue.add(q);
			dirty.add(t);
		}
	}

	/** Delivers to the account's session, or keeps it for the next login. */
	void deliver(Account a, Packet p) {
		if (online(a)) push(a.session, p);
		else a.offline.add(copy(p));
	}

	void pushAll(Packet p) {
		for (Session s : new ArrayList<Session>(sessions)) if (s.state >= ONLINE) push(s, p);
	}

	static Packet copy(Packet p) {
		try {
			return Packet.parseAll(p.toBytes())[0];
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The list sync (400 or 419) is over: release what was held and the offline queue. */
	void synced(Session s) {
		s.state = SYNCED;
		List<Packet> held = new ArrayList<Packet>(s.held);
		s.held.clear();
		for (Packet p : held) push(s, p);
		Account a = s.account;
		List<Packet> off = new ArrayList<Packet>(a.offline);
		a.offline.clear();
		for (Packet p : off) push(s, p);
		int n = 0;
		for (int k = feed.size() - 1; k >= 0 && n < 10; k--) {
			FeedItem f = feed.get(k);
			Account author = accountById(f.authorId);
			if (author != null && author != a && contactFor(a, author) != null && author.authorized.contains(a.id)) {
				push(s, feedPacket(f));
				n++;
			}
		}
	}

	/** Tells every online owner of a contact that points at a what a now looks like. */
	void presenceChanged(Account a) {
		for (Contact c : new ArrayList<Contact>(contacts.values())) {
			Account owner = accountById(c.ownerId);
			if (owner != a && online(owner) && refersTo(c, a)) push(owner.session, presencePacket(c));
		}
	}

	/** Pushes a per-contact packet (421/423) with field 2 to the owners who may see a. */
	void statusChanged(Account a, int id, String value) {
		for (Contact c : new ArrayList<Contact>(contacts.values())) {
			Account owner = accountById(c.ownerId);
			if (owner != a && online(owner) && c.user != null && c.user.equalsIgnoreCase(a.username)
					&& a.authorized.contains(owner.id)) push(owner.session, str(i32(pk(id), 1, c.id), 2, value == null ? "" : value));
		}
	}

	Packet feedPacket(FeedItem f) {
		Packet p = i32(pk(422), 1, (int) Math.max(0, (System.currentTimeMillis() - f.time) / 1000));
		i8(p, 2, 1);
		Account author = accountById(f.authorId);
		// the sender's avatar: the one set, else the picture /avatar/<user> draws
		if (author != null) str(p, 3, author.avatarRef != null ? author.avatarRef : base() + "/avatar/" + Web.encode(author.username));
		return str(p, 4, f.html);
	}

	void postFeed(Account author, String html) {
		FeedItem f = new FeedItem();
		f.authorId = author.id;
		f.time = System.currentTimeMillis();
		f.html = html;
		feed.add(f);
		while (feed.size() > 200) feed.remove(0);
		for (Contact c : new ArrayList<Contact>(contacts.values())) {
			Account owner = accountById(c.ownerId);
			if (owner != author && online(owner) && c.user != null && c.user.equalsIgnoreCase(author.username)
					&& author.authorized.contains(owner.id)) push(owner.session, feedPacket(f));
		}
	}

	/** A system alert (5), live or kept for the next login. */
	void alert(Account a, String title, String text) {
		deliver(a, str(str(i8(i8(pk(5), 1, 1), 3, 0), 2, title), 4, text));
	}

	/** An actionable notice (8); kept until answered with 9 and re-sent at every login. */
	void notice(Account a, int kind, String title, String url, String text) {
		Notice n = new Notice();
		n.id = nextNoticeId++;
		if (nextNoticeId <= 0) nextNoticeId = 1;
		n.kind = (byte) kind;
		n.title = title;
		n.url = url;
		n.text = text;
		a.notices.put(n.id, n);
		if (online(a)) push(a.session, noticePacket(n));
	}

	Packet noticePacket(Notice n) {
		Packet p = str(str(str(i8(pk(8), 1, n.kind), 2, n.title), 3, n.url), 4, n.text);
		p.setVersion(n.id);
		return p;
	}

	/** A system line (class 6) in a room (cat 2) or group chat (cat 3). */
	Packet chatLine(int cat, String name, String nick, int cls, String text) {
		Packet p = i8(i8(pk(500), 1, 1), 3, cat);
		str(str(str(p, 2, nick), 4, name), 8, text);
		str(p, 11, emoticonKeys(text));
		return i16(p, 6, cls);
	}

	void leaveRoom(Session s, Room r, String why) {
		r.members.remove(s);
		s.rooms.remove(r.name.toLowerCase());
		for (Session m : r.members) push(m, chatLine(2, r.name, r.name, 6, s.account.nick() + " " + why));
	}

	void leaveChat(Account a, GroupChat g) {
		g.members.remove(a.id);
		for (int id : g.members) {
			Account m = accountById(id);
			if (online(m)) {
				push(m.session, chatLine(3, g.name, g.name, 6, a.nick() + " left the chat"));
				push(m.session, str(str(pk(750), 1, g.name), 2, g.members.size() + " participants"));
			}
		}
		if (g.members.isEmpty()) chats.remove(g.name.toLowerCase());
	}

	/** Logout, drop, kick or expiry: the account goes offline to everyone who watches it. */
	void endSession(Session s) {
		if (s.ended) return;
		s.ended = true;
		sessions.remove(s);
		if (s.sid != null) httpSessions.remove(s.sid);
		if (s.http && s.closeAfterFlush && !s.queue.isEmpty()) parting.put(s.sid, s);
		Account a = s.account;
		if (a != null && a.session == s && s.state >= ONLINE) {
			for (String rn : new ArrayList<String>(s.rooms)) {
				Room r = rooms.get(rn);
				if (r != null) leaveRoom(s, r, "left the room");
			}
			for (GroupChat g : new ArrayList<GroupChat>(chats.values())) if (g.members.contains(a.id)) leaveChat(a, g);
			a.session = null;
			for (Net n : NETS) {
				ImLogin l = a.im.get(n.code);
				if (l != null && l.state == 2) l.state = 1;
			}
			presenceChanged(a);
		} else if (a != null && a.session == s) {
			a.session = null;
		}
		s.state = NEW;
	}
}
