// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: the HTTP listener. POST / is the gateway in HTTP mode; GET/POST on the other
// paths serve the pages that 910, 911, 504, 918 and 999 point at, in the page markup PageView reads
// (one tag or text run per line, double-quoted attribute values, pages ending in <br>).
//   /svc/<N>?sid=..          service pages (910 type N), made from the state
//   /media/<id>/page         an upload or chat picture/sound; /media/<id>/file.<ext> its bytes
//   /avatar/<user>           the user's avatar (the upload it points at, or a drawn letter)
//   /emoticon/<key>          an emoticon PNG;  /data/<file>  a file from data/media
//   /pages/<name>            a page file from data/pages;  /echo  shows what a form sent
//   /admin?cmd=<line>        the admin hook (see GatewayStandIn)
package gateway;

import static gateway.Store.html;
import static gateway.Store.i32;
import static gateway.Store.ok;
import static gateway.Store.bin;
import static gateway.Store.pk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Packet;

final class Web {
	final GatewayStandIn gw;
	final Store st;

	Web(GatewayStandIn gw) {
		this.gw = gw;
		this.st = gw.st;
	}

	HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(GatewayStandIn.LOOPBACK), port), 50);
		server.createContext("/", ex -> {
			try {
				serve(ex);
			} catch (Throwable t) {
				t.printStackTrace();
				send(ex, 500, "text/plain", ("error: " + t).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
			Packet[] reqs = body.length == 0 ? null : Packet.parseAll(body);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (reqs == null) {
				for (Packet p : gw.handleHttp(q.get("sid"), null)) out.write(p.toBytes());
			} else {
				for (Packet r : reqs) for (Packet p : gw.handleHttp(q.get("sid"), r)) out.write(p.toBytes());
			}
			send(ex, 200, "application/octet-stream", out.toByteArray());
			return;
		}
		if (path.equals("/admin")) {
			String cmd = q.get("cmd");
			send(ex, 200, "text/plain; charset=utf-8", (cmd == null ? "usage: /admin?cmd=<line>" : gw.admin(cmd)).concat("\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (ex.getRequestMethod().equals("POST") && body.length > 0) q.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
		byte[] raw;
		String[] type = { "application/octet-stream" };
		synchronized (st) {
			raw = resource(path, type);
		}
		if (raw != null) {
			send(ex, 200, type[0], raw);
			return;
		}
		String page;
		synchronized (st) {
			page = page(path, q);
		}
		if (page == null) send(ex, 404, "text/html; charset=utf-8", simple("Not found", "There is nothing at " + path + ".").getBytes(StandardCharsets.UTF_8));
		else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** Bytes behind a path (pictures, sounds), or null when the path is a page. Store lock held. */
	byte[] resource(String path, String[] type) throws IOException {
		String[] p = path.split("/");
		if (p.length == 4 && p[1].equals("media") && p[3].startsWith("file")) {
			Store.Media m = st.media.get(toInt(p[2]));
			if (m == null) return null;
			type[0] = m.mime;
			return m.bytes;
		}
		if (p.length == 3 && p[1].equals("avatar")) {
			type[0] = "image/png";
			return avatar(p[2]);
		}
		if (p.length == 3 && p[1].equals("emoticon")) {
			Store.Emoticon e = st.emoticon(decode(p[2]));
			type[0] = "image/png";
			return e == null ? null : e.png;
		}
		if (p.length == 3 && p[1].equals("data") && !p[2].contains("..")) {
			File f = new File(st.dataDir, "media/" + p[2]);
			if (!f.isFile()) return null;
			byte[] b = Files.readAllBytes(f.toPath());
			String[] t = Images.sniff(b);
			type[0] = t == null ? "application/octet-stream" : t[0];
			return b;
		}
		return null;
	}

	byte[] avatar(String user) {
		Store.Account a = st.account(decode(user));
		if (a == null) return null;
		if (a.avatarRef != null && a.avatarRef.startsWith(st.base() + "/media/")) {
			String[] p = a.avatarRef.substring(st.base().length()).split("/");
			Store.Media m = p.length > 2 ? st.media.get(toInt(p[2])) : null;
			if (m != null && m.mime.startsWith("image/")) return m.bytes;
		}
		return Images.letter(a.nick(), 32);
	}

	// --- 910 and 999 ---------------------------------------------------------------------------
	/** 910: f1 type 1..16, f2 argument. The URL ends in '&' because the client appends to it. */
	static void serviceUrl(Ctx c) {
		Integer type = c.b(1);
		StringBuilder url = new StringBuilder(c.st.base()).append("/svc/").append(type == null ? 0 : type).append("?sid=").append(c.s.sid).append('&');
		if (c.s(2) != null) url.append("arg=").append(encode(c.s(2))).append('&');
		c.reply(ok(url.toString()));
	}

	/** 999: f4 URL or key; 1 with f1 type and f2 bytes when this stand-in has it, else 1 alone. */
	static void lookup(Ctx c) {
		String url = c.s(4);
		Packet p = pk(1);
		byte[] data = null;
		if (url != null) {
			Store.Emoticon e = c.st.emoticon(url);
			if (e != null) data = e.png;
			else if (url.startsWith(c.st.base() + "/") || url.startsWith("/")) {
				try {
					String path = URI.create(url.startsWith("/") ? url : url.substring(c.st.base().length())).getPath();
					data = new Web(null, c.st).resource(path, new String[1]);
				} catch (IllegalArgumentException | IOException e2) {
					data = null;
				}
			}
		}
		if (data != null) bin(i32(p, 1, 1), 2, data);
		c.reply(p);
	}

	private Web(GatewayStandIn gw, Store st) {
		this.gw = gw;
		this.st = st;
	}

	// --- pages ---------------------------------------------------------------------------------
	static final class Page {
		final StringBuilder b = new StringBuilder();

		Page(String title) {
			line("<html>").line("<head>").line("<title>").text(title).line("</title>").line("</head>");
			line("<body bgcolor=\"white\">").line("<b>").text(title).line("</b>").line("<br>");
		}

		Page line(String s) {
			b.append(s).append('\n');
			return this;
		}

		Page text(String s) {
			for (String l : (s == null ? "" : s).split("\n")) if (l.trim().length() > 0) line(html(l.trim()));
			return this;
		}

		Page para(String s) {
			return text(s).line("<br>");
		}

		Page link(String href, String label) {
			return line("<a href=\"" + href.replace("\"", "%22") + "\">").text(label).line("</a>").line("<br>");
		}

		Page img(String src, byte[] data) {
			int[] wh = Images.size(data);
			if (wh == null) wh = new int[] { 32, 32 };
			return line("<br>").line("<img src=\"" + src + "\" width=\"" + wh[0] + "\" height=\"" + wh[1] + "\">").line("<br>");
		}

		String end() {
			return line("<br>").line("</body>").line("</html>").b.toString();
		}
	}

	static String simple(String title, String text) {
		return new Page(title).para(text).end();
	}

	/** A page for a path, built from the state; null when there is none. Store lock held. */
	String page(String path, Map<String, String> q) throws IOException {
		String[] p = path.split("/");
		Session s = q.get("sid") == null ? null : st.httpSessionOrSocket(q.get("sid"));
		Store.Account me = s == null ? null : s.account;
		if (path.equals("/") || path.equals("/index")) return index(q.get("sid"));
		if (p.length == 4 && p[1].equals("media") && p[3].equals("page")) return mediaPage(st.media.get(toInt(p[2])));
		if (path.equals("/echo")) {
			Page pg = new Page("What the form sent");
			for (Map.Entry<String, String> e : q.entrySet()) pg.para(e.getKey() + " = " + e.getValue());
			if (q.isEmpty()) pg.para("The form sent no fields.");
			return pg.end();
		}
		if (p.length == 3 && p[1].equals("pages") && !p[2].contains("..")) {
			String text = st.readText("pages/" + p[2]);
			return text == null ? null : text.replace("{base}", st.base()).replace("{sid}", q.containsKey("sid") ? q.get("sid") : "");
		}
		if (p.length != 3 || !p[1].equals("svc")) return null;
		int n = toInt(p[2]);
		String title = st.serviceTitles.containsKey(n) ? st.serviceTitles.get(n) : "Service " + n;
		String file = st.readText("pages/svc-" + n + ".html");
		if (file != null) return file.replace("{base}", st.base()).replace("{sid}", q.containsKey("sid") ? q.get("sid") : "");
		if (me == null) return simple(title, "Your session has ended. Please log in again.");
		Page pg = new Page(title);
		switch (n) {
			case 1: gallery(pg, me); break;
			case 2: search(pg, q); break;
			case 3:
				for (Store.Room r : st.rooms.values()) pg.para(r.name + " (" + r.members.size() + "/" + r.capacity + ")" + (r.topic.isEmpty() ? "" : ": " + r.topic));
				break;
			case 4:
				pg.para("User name: " + me.username).para("Status: " + (me.statusText == null ? "-" : me.statusText));
				pg.line("<form method=\"post\" action=\"" + st.base() + "/echo\">").line("<input type=\"hidden\" name=\"user\" value=\"" + html(me.username) + "\">");
				pg.line("<input type=\"text\" name=\"city\" value=\"\" alt=\"City\">").line("<input type=\"checkbox\" name=\"public\" value=\"yes\" checked>").text("Show my profile");
				pg.line("<br>").line("<input type=\"submit\" name=\"go\" value=\"Save\">").line("</form>");
				break;
			case 5:
				for (int k = st.feed.size() - 1, shown = 0; k >= 0 && shown < 20; k--, shown++) {
					Store.FeedItem f = st.feed.get(k);
					pg.para(new SimpleDateFormat("HH:mm").format(new Date(f.time)) + " " + f.html.replaceAll("<[^>]*>", ""));
				}
				break;
			case 6:
				File[] files = new File(st.dataDir, "media").listFiles();
				if (files != null) for (File f : files) pg.link(st.base() + "/data/" + f.getName(), f.getName());
				break;
			case 10: case 11: {
				Store.Contact k = st.contacts.get(toInt(q.get("cid")));
				Store.Account t = k == null || k.ownerId != me.id ? null : st.account(k.user);
				if (k == null || k.ownerId != me.id) pg.para("That contact is not in your list.");
				else if (n == 11 && t != null) gallery(pg, t);
				else {
					pg.para("Name: " + (k.name == null ? "-" : k.name)).para("User: " + (k.user == null ? "-" : k.user));
					if (k.phone != null) pg.para("Phone: " + k.phone);
					for (Store.Net net : Store.NETS) if (k.handles.containsKey(net.code)) pg.para(net.label + ": " + k.handles.get(net.code));
					pg.para("Presence: " + presenceName(st.presenceOn(k)));
					if (t != null && t.authorized.contains(me.id)) {
						pg.img(st.base() + "/avatar/" + encode(t.username), avatar(t.username));
						if (t.statusText != null) pg.para("Status: " + t.statusText);
					}
				}
				break;
			}
			default:
				return index(q.get("sid"));
		}
		if (q.get("arg") != null) pg.para("Argument: " + q.get("arg"));
		return pg.end();
	}

	String index(String sid) {
		Page pg = new Page("Services");
		for (Map.Entry<Integer, String> e : st.serviceTitles.entrySet())
			pg.link(st.base() + "/svc/" + e.getKey() + "?sid=" + (sid == null ? "" : sid), e.getValue());
		return pg.link(st.base() + "/echo?from=index", "Form echo").end();
	}

	void gallery(Page pg, Store.Account owner) {
		int n = 0;
		for (Store.Media m : st.media.values()) {
			if (m.ownerId != owner.id) continue;
			n++;
			pg.link(st.base() + "/media/" + m.id + "/page", (m.mime.startsWith("image") ? "Picture " : "File ") + m.id + " of " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time)));
		}
		if (n == 0) pg.para(owner.nick() + " has no pictures yet.");
	}

	void search(Page pg, Map<String, String> q) {
		String term = q.get("q") == null ? "" : q.get("q").trim().toLowerCase();
		pg.line("<form method=\"get\" action=\"" + st.base() + "/svc/2\">").line("<input type=\"hidden\" name=\"sid\" value=\"" + html(q.get("sid")) + "\">");
		pg.line("<input type=\"text\" name=\"q\" value=\"" + html(term) + "\" alt=\"Name\">").line("<input type=\"submit\" name=\"go\" value=\"Search\">").line("</form>");
		if (term.isEmpty()) return;
		int n = 0;
		for (Store.Account a : st.accounts.values()) {
			if (a.username.toLowerCase().contains(term) || a.nick().toLowerCase().contains(term)) {
				pg.para(a.username + (a.nick().equals(a.username) ? "" : " (" + a.nick() + ")") + (st.online(a) ? ", online" : ""));
				n++;
			}
		}
		pg.para(n + " found.");
	}

	String mediaPage(Store.Media m) {
		if (m == null) return null;
		Store.Account owner = st.accountById(m.ownerId);
		Page pg = new Page(m.mime.startsWith("image") ? "Picture " + m.id : "File " + m.id);
		pg.para("From " + (owner == null ? "?" : owner.nick()) + ", " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time)));
		String url = st.base() + "/media/" + m.id + "/file." + m.ext;
		if (m.mime.startsWith("image")) pg.img(url, m.bytes);
		else pg.link(url, "Play or save (" + m.bytes.length + " bytes)");
		return pg.end();
	}

	static String presenceName(byte p) {
		return p == 1 ? "online" : p == 3 ? "away" : p == 4 ? "busy" : "offline";
	}

	// --- plumbing ------------------------------------------------------------------------------
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream o = ex.getResponseBody();
			o.write(body);
			o.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query == null) return m;
		for (String kv : query.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			m.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
