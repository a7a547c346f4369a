// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads (GatewayClient and the spec derived from it); it keeps its own state and answers from it.
//
// Command line:  java gateway.GatewayStandIn <tcpPort> <httpPort> [dataDir]
//   Listens on 127.0.0.1 only. <tcpPort>: socket mode (one connection = one session).
//   <httpPort>: HTTP mode (POST / with optional ?sid=) plus the pages that 910/911/504/999 point at.
//   dataDir defaults to stubs/gateway/data (relative to the working directory). State is kept in
//   memory only, so every start is a fresh gateway.
//
// Admin hook (pushes "from the server side"): one command per line, either typed on stdin or sent
// as GET http://127.0.0.1:<httpPort>/admin?cmd=<url-encoded line>. <who> is a user name or * for
// everyone online (or every account for notice/alert). Text arguments are split at '|'.
//   alert <who> <title>|<text>          system alert 5 (kept for offline accounts)
//   notice <who> <title>|<text>[|<url>] actionable notice 8, kept until the user answers it (9)
//   feed <user> <html text>             feed item 422 by that user to the users who may see it
//   news <title>|<text>                 news 603 to everyone online (and at later logins)
//   ticker <text>                       ticker 902 to everyone online
//   link <who> <title>|<url>            shared link 916
//   open <who> <url>                    open a page 918
//   cmd <who> <n>                       client command 920 (1 contacts tab, 2 default theme,
//                                       3 reload images, 4 English + logout, 5 restart UI)
//   ask <user> <question>               generic question 806 (the answer 807 is logged)
//   kick <user> [text]                  301 and end of the session
//   imdrop <user> <netCode> <reason>    the user's IM network session drops (207)
//   theme [file]                        re-read data/theme.pkt (or data/<file>) and push 1000 where
//                                       the theme id differs (and at later logins)
//   motd <0|1> [text]                   the login message 203 f3 for later logins, kept in the
//                                       inbox (0) or shown as a popup (1); no text: none
//   avatar <user> [url]                 the user's avatar (default: the drawn letter at
//                                       /avatar/<user>), 423 to the users who may see it
//   emoticons                           re-read the emoticon set, bump its version, send the
//                                       set (914s, then 915) to everyone online, as after a login
//   reload                              re-read info texts, menus, news, notices, services
//   state                               print a summary of the state
package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

import unnamed.Packet;

public final class GatewayStandIn {
	static final String LOOPBACK = "127.0.0.1";
	/** Requests answered without a logged-in session (Protocol §1.4). */
	static final Set<Integer> PRE_LOGIN = new HashSet<Integer>(Arrays.asList(2, 201, 6, 7, 101, 103, 200, 202, 300, 904, 913, 998, 999));
	static final long HTTP_IDLE = 90000, TCP_IDLE = 150000, TCP_PRELOGIN_IDLE = 1800000;
	/** Socket mode: a client that sent nothing for this long (ms) waits for no reply. */
	static final int TCP_QUIET = 300;

	final Store st;

	GatewayStandIn(Store st) {
		this.st = st;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java gateway.GatewayStandIn <tcpPort> <httpPort> [dataDir]");
			System.exit(2);
		}
		File data = new File(args.length > 2 ? args[2] : "stubs/gateway/data");
		final GatewayStandIn gw = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), data);
		daemon("stdin-admin", new Runnable() {
			public void run() {
				gw.stdinAdmin();
			}
		});
		System.out.println("gateway stand-in: tcp " + LOOPBACK + ":" + args[0] + ", http " + gw.st.base() + "/, data " + data.getAbsolutePath());
		synchronized (gw) {
			while (gw.server != null && !gw.server.isClosed()) {
				gw.wait(1000);
			}
		}
	}

	ServerSocket server;
	HttpServer web;

	/** Starts the stand-in on 127.0.0.1: the socket port, the HTTP port, the data folder. */
	public static GatewayStandIn start(int tcpPort, int httpPort, File data) throws IOException {
		System.setProperty("java.awt.headless", "true");
		Store st = new Store(data);
		st.httpPort = httpPort;
		st.loadData();
		final GatewayStandIn gw = new GatewayStandIn(st);
		gw.server = new ServerSocket();
		gw.server.bind(new InetSocketAddress(InetAddress.getByName(LOOPBACK), tcpPort));
		gw.web = new Web(gw).start(st.httpPort);
		daemon("janitor", new Runnable() {
			public void run() {
				gw.janitor();
			}
		});
		daemon("tcp-accept", new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket sock = gw.server.accept();
						daemon("tcp-" + sock.getPort(), new Runnable() {
							public void run() {
								gw.serveSocket(sock);
							}
						});
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		return gw;
	}

	/** Stops listening and drops every connection, as a gateway that goes away. */
	public void stop() throws IOException {
		server.close();
		web.stop(0);
		synchronized (st) {
			for (Session s : st.sessions) {
				if (s.socket != null) {
					s.socket.close();
				}
			}
		}
	}

	/** The presence an account shows others (99 invisible or offline), or -1 for no account. */
	public int presenceOf(String user) {
		synchronized (st) {
			Store.Account a = st.account(user);
			return a == null ? -1 : a.presence;
		}
	}

	/** The code of a registration captcha by its token (what the picture shows). */
	public String captcha(String token) {
		synchronized (st) {
			Store.Captcha c = st.captchas.get(token);
			return c == null ? null : c.code;
		}
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// --- socket mode ---------------------------------------------------------------------------
	void serveSocket(Socket sock) {
		Session s;
		try {
			s = new Session(false, sock, sock.getOutputStream());
			sock.setTcpNoDelay(true);
		} catch (IOException e) {
			return;
		}
		synchronized (st) {
			st.sessions.add(s);
		}
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			while (true) {
				byte[] head = new byte[9];
				sock.setSoTimeout(TCP_QUIET);
				try {
					head[0] = in.readByte();
				} catch (SocketTimeoutException quiet) {
					sendQuiet(s);
					continue;
				}
				sock.setSoTimeout(0);
				in.readFully(head, 1, 8);
				DataInputStream h = new DataInputStream(new ByteArrayInputStream(head));
				if (h.readByte() != 0x02) throw new IOException("bad start byte");
				h.readShort();
				h.readShort();
				int size = h.readInt();
				if (size < 0 || size > 16 * 1024 * 1024) throw new IOException("bad payload size " + size);
				byte[] whole = Arrays.copyOf(head, 9 + size);
				in.readFully(whole, 9, size);
				Packet req = Packet.parseAll(whole)[0];
				List<Packet> out = handle(s, req);
				synchronized (s.writeLock) {
					write(s, out);
					drain(s);
				}
				if (s.closeAfterFlush) break;
			}
		} catch (Throwable t) {
			// EOF, bad frame or a closed socket: the session ends
		} finally {
			synchronized (st) {
				st.endSession(s);
			}
			flushDirty();
			try {
				sock.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Writes the emoticon set due for a socket session, now that its client is quiet. */
	void sendQuiet(Session s) {
		synchronized (st) {
			if (!s.emoticonsDue) return;
			s.emoticonsDue = false;
			s.queue.addAll(st.emoticonSet());
		}
		synchronized (s.writeLock) {
			drain(s);
		}
	}

	/** Writes whole packets (caller holds s.writeLock); pushes get their version now. */
	void write(Session s, List<Packet> packets) {
		if (packets.isEmpty() || s.out == null) return;
		try {
			OutputStream o = s.out;
			for (Packet p : packets) o.write(p.toBytes());
			o.flush();
		} catch (IOException e) {
			closeQuietly(s);
		}
	}

	/** Writes what is queued for a socket session (holds s.writeLock). */
	void drain(Session s) {
		List<Packet> q;
		synchronized (st) {
			q = new ArrayList<Packet>(s.queue);
			s.queue.clear();
		}
		for (Packet p : q) if (p.getVersion() == 0) p.setVersion(s.pushVersion());
		write(s, q);
		if (s.closeAfterFlush) closeQuietly(s);
	}

	static void closeQuietly(Session s) {
		try {
			if (s.socket != null) s.socket.close();
		} catch (IOException ignored) {
		}
	}

	/** Writes the pushes that other handlings queued for socket sessions. */
	void flushDirty() {
		List<Session> list;
		synchronized (st) {
			list = new ArrayList<Session>(st.dirty);
			st.dirty.clear();
		}
		for (Session s : list) {
			if (s.http) continue;
			synchronized (s.writeLock) {
				drain(s);
			}
		}
	}

	// --- both modes ----------------------------------------------------------------------------
	/** Handles one request; returns the direct replies followed by this session's own new pushes. */
	List<Packet> handle(Session s, Packet req) {
		List<Packet> out = new ArrayList<Packet>();
		synchronized (st) {
			st.current = s;
			st.currentAfter.clear();
			s.lastSeen = System.currentTimeMillis();
			s.lastSeenVersion = req.getVersion();
			Ctx c = new Ctx(st, s, req);
			try {
				dispatch(c);
			} catch (Throwable t) {
				System.err.println("request " + req.id + " from " + s.who() + " failed: " + t);
				t.printStackTrace();
				c.replies.clear();
				c.reply(Store.error("The gateway could not handle request " + req.id + "."));
			}
			if (c.replies.isEmpty()) c.reply(Store.pk(1));
			out.addAll(c.replies);
			for (Packet p : st.currentAfter) {
				if (p.getVersion() == 0) p.setVersion(s.pushVersion());
				out.add(p);
			}
			st.currentAfter.clear();
			st.current = null;
		}
		flushDirty();
		return out;
	}

	void dispatch(Ctx c) {
		int id = c.req.id;
		if (!PRE_LOGIN.contains(id) && c.s.state < Store.ONLINE) {
			c.reply(c.s.http ? Store.str(Store.pk(301), 1, "Your session has ended. Please log in again.") : Store.error("You are not logged in."));
			return;
		}
		switch (id) {
			case 2: case 201: c.reply(Store.pk(3)); break;
			case 998: case 7: case 807: Accounts.simple(c); break;
			case 6: Accounts.info(c); break;
			case 9: Accounts.answerNotice(c); break;
			case 101: Accounts.startRegistration(c); break;
			case 103: Accounts.register(c); break;
			case 200: Accounts.login(c); break;
			case 202: Accounts.proof(c); break;
			case 204: Accounts.verify(c); break;
			case 205: Accounts.rename(c); break;
			case 300: Accounts.logout(c); break;
			case 904: Accounts.reminder(c); break;
			case 206: case 302: case 906: case 907: ImNetworks.handle(c); break;
			case 400: case 419: Lists.sync(c); break;
			case 405: case 407: Lists.saveContact(c); break;
			case 406: Lists.deleteContact(c); break;
			case 408: case 409: case 410: Lists.group(c); break;
			case 411: Lists.move(c); break;
			case 413: case 414: Lists.answerRequest(c); break;
			case 417: Lists.block(c); break;
			case 600: case 601: case 602: Lists.presence(c); break;
			case 500: Chat.message(c); break;
			case 504: Chat.upload(c); break;
			case 700: Chat.listRooms(c); break;
			case 703: case 704: case 705: case 706: case 707: case 709: case 710: Chat.room(c); break;
			case 751: case 752: case 753: case 754: Chat.groupChat(c); break;
			case 800: case 805: case 900: Chat.invite(c); break;
			case 910: Web.serviceUrl(c); break;
			case 913: Chat.emoticon(c); break;
			case 999: Web.lookup(c); break;
			default: c.reply(Store.error("Request " + id + " is not supported by this gateway."));
		}
	}

	/** HTTP mode: one POST. Returns the response body packets (replies first, then pushes). */
	List<Packet> handleHttp(String sid, Packet req) {
		Session s;
		synchronized (st) {
			s = sid == null ? null : st.httpSessions.get(sid);
			if (req == null || (s == null && req.id != 200 && !PRE_LOGIN.contains((int) req.id))) {
				List<Packet> out = new ArrayList<Packet>();
				if (s == null && sid != null && st.parting.containsKey(sid)) {
					return takeQueue(st.parting.remove(sid), out);
				}
				if (s == null) {
					Packet p = Store.str(Store.pk(301), 1, "Your session has ended. Please log in again.");
					p.setVersion(Session.versionAfter(req == null ? 0 : req.getVersion()));
					out.add(p);
					return out;
				}
				s.lastSeen = System.currentTimeMillis();
				s.lastSeenVersion = 0;
				return takeQueue(s, out);
			}
			if (s == null || req.id == 200) s = new Session(true, null, null);
		}
		List<Packet> out = handle(s, req);
		synchronized (st) {
			return st.httpSessions.get(s.sid) == s ? takeQueue(s, out) : out;
		}
	}

	private List<Packet> takeQueue(Session s, List<Packet> out) {
		for (Packet p : s.queue) {
			if (p.getVersion() == 0) p.setVersion(s.pushVersion());
			out.add(p);
		}
		s.queue.clear();
		return out;
	}

	// --- housekeeping --------------------------------------------------------------------------
	void janitor() {
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			List<Session> close = new ArrayList<Session>();
			synchronized (st) {
				for (Session s : new ArrayList<Session>(st.sessions)) {
					long idle = now - s.lastSeen;
					if (s.http && idle > HTTP_IDLE) st.endSession(s);
					else if (!s.http && idle > (s.state >= Store.ONLINE ? TCP_IDLE : TCP_PRELOGIN_IDLE)) close.add(s);
				}
				st.captchas.values().removeIf(c -> c.expiry < now);
			}
			for (Session s : close) closeQuietly(s);
			flushDirty();
		}
	}

	void stdinAdmin() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().length() > 0) System.out.println(admin(line.trim()));
			}
		} catch (IOException ignored) {
		}
	}

	/** Runs one admin command; returns a line for the operator. */
	public String admin(String line) {
		String result;
		synchronized (st) {
			try {
				result = Admin.run(st, line);
			} catch (RuntimeException e) {
				result = "error: " + e;
			}
		}
		flushDirty();
		return result;
	}
}
