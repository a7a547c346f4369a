package com.quavovia.Roshan;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import unnamed.Packet;

/**
 * The gateway transport (CLDC 1.1 / MIDP 2.0 only).
 *
 * Socket mode: connect() opens socket://host:port and starts a reader thread that hands every
 * packet to GatewayClient.processResponses; exchange() only writes and returns null, the replies
 * come in on the reader thread.
 *
 * HTTP mode: connect() is not used; exchange() POSTs the packet (or an empty body for a poll) to
 * GatewayClient.gatewayUrl, with ?sid= when a session id is known, and returns the packets of the
 * reply body.
 *
 * Every exception thrown from here carries a non-null message: GatewayClient.run() puts the
 * message into a TypedValue, which throws on null.
 */
public class ChoiceField implements Runnable {
	/** Session id from reply 201 f2; sent as ?sid= in HTTP mode. */
	public static String sessionId;

	private final GatewayClient client;
	private final Object writeLock = new Object();
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	private volatile boolean closed;

	public ChoiceField(GatewayClient client) {
		this.client = client;
	}

	/** Opens the socket connection and starts the reader thread. */
	public void connect(String host, String port) throws Exception {
		if (host == null || host.length() == 0 || port == null || port.length() == 0) {
			throw new IOException("No gateway address");
		}
		close();
		StreamConnection c = null;
		InputStream i = null;
		OutputStream o = null;
		try {
			c = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
			i = c.openInputStream();
			o = c.openOutputStream();
		} catch (Throwable t) {
			closeQuietly(i, o, c);
			throw new IOException(describe(t));
		}
		synchronized (writeLock) {
			socket = c;
			in = i;
			out = o;
			closed = false;
		}
		reader = new Thread(this);
		reader.start();
	}

	public boolean isConnected() {
		if (Main.connectionMode == Main.httpMode) {
			return true;
		}
		return socket != null && !closed;
	}

	/** Idempotent; safe on an instance that never connected. */
	public void close() {
		StreamConnection c;
		InputStream i;
		OutputStream o;
		synchronized (writeLock) {
			closed = true;
			c = socket;
			i = in;
			o = out;
			socket = null;
			in = null;
			out = null;
		}
		closeQuietly(i, o, c);
	}

	public Packet[] exchange(Packet p) throws Exception {
		return send(p);
	}

	/** Used for request 999 (binary lookups); same transport. */
	public Packet[] exchangeBinary(Packet p) throws Exception {
		return send(p);
	}

	private Packet[] send(Packet p) throws Exception {
		if (Main.connectionMode == Main.httpMode) {
			return post(p);
		}
		if (p == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = p.toBytes();
		} catch (Throwable t) {
			throw new IOException(describe(t));
		}
		synchronized (writeLock) {
			if (closed || out == null) {
				throw new IOException("Not connected");
			}
			try {
				out.write(bytes);
				out.flush();
			} catch (Throwable t) {
				throw new IOException(describe(t));
			}
		}
		return null;
	}

	private Packet[] post(Packet p) throws Exception {
		String url = GatewayClient.gatewayUrl;
		if (url == null) {
			throw new IOException("No gateway URL");
		}
		if (sessionId != null) {
			url = url + (url.indexOf('?') >= 0 ? "&" : "?") + "sid=" + sessionId;
		}
		HttpConnection c = null;
		OutputStream o = null;
		InputStream i = null;
		try {
			byte[] body = p == null ? new byte[0] : p.toBytes();
			c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("Content-Length", String.valueOf(body.length));
			o = c.openOutputStream();
			if (body.length > 0) {
				o.write(body);
			}
			o.flush();
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			i = c.openInputStream();
			byte[] data = readAll(i, (int) c.getLength());
			if (data.length == 0) {
				return null;
			}
			return Packet.parseAll(data);
		} catch (Throwable t) {
			throw new IOException(describe(t));
		} finally {
			closeQuietly(i, o, c);
		}
	}

	/** Reader thread (socket mode). */
	public void run() {
		InputStream i = in;
		while (!closed && i != null && in == i) {
			Packet packet = new Packet();
			try {
				packet.readFrom(i);
			} catch (Throwable t) {
				if (!closed && in == i) {
					close();
					client.handleError(t instanceof EOFException ? "Connection closed by the gateway" : describe(t));
				}
				return;
			}
			try {
				client.processResponses(new Packet[] { packet });
			} catch (Throwable t) {
				// A failing handler must not drop the connection.
				t.printStackTrace();
			}
		}
	}

	/**
	 * Splits feed markup into "<a ...>" opening tags, "</a>" closing tags and text runs. Other
	 * tags are dropped, a few entities are decoded, white space is collapsed to single spaces
	 * and blank runs are left out. Every "<a" part is followed by a "</a>" part.
	 */
	public static Vector parseParts(String text) {
		Vector parts = new Vector();
		if (text == null) {
			return parts;
		}
		StringBuffer run = new StringBuffer();
		boolean inLink = false;
		int length = text.length();
		int pos = 0;
		while (pos < length) {
			char ch = text.charAt(pos);
			if (ch != '<') {
				run.append(ch);
				pos++;
				continue;
			}
			int end = tagEnd(text, pos);
			if (end < 0) {
				run.append(text.substring(pos));
				break;
			}
			String tag = text.substring(pos, end + 1);
			String lower = tag.toLowerCase();
			pos = end + 1;
			if (lower.startsWith("<a ") || lower.startsWith("<a>") || lower.startsWith("<a\t")) {
				addRun(parts, run);
				if (inLink) {
					parts.addElement("</a>");
				}
				parts.addElement("<a" + tag.substring(2));
				inLink = true;
			} else if (lower.startsWith("</a")) {
				addRun(parts, run);
				if (inLink) {
					parts.addElement("</a>");
				}
				inLink = false;
			} else if (lower.startsWith("<") && lower.length() > 1 && (Character.isLowerCase(lower.charAt(1)) || lower.charAt(1) == '/' || lower.charAt(1) == '!')) {
				// another tag: it separates runs
				run.append(' ');
			} else {
				run.append(tag);
			}
		}
		addRun(parts, run);
		if (inLink) {
			parts.addElement("</a>");
		}
		return parts;
	}

	private static int tagEnd(String text, int start) {
		char quote = 0;
		for (int k = start + 1; k < text.length(); k++) {
			char ch = text.charAt(k);
			if (quote != 0) {
				if (ch == quote) {
					quote = 0;
				}
			} else if (ch == '"' || ch == '\'') {
				quote = ch;
			} else if (ch == '>') {
				return k;
			} else if (ch == '<') {
				return -1;
			}
		}
		return -1;
	}

	private static void addRun(Vector parts, StringBuffer run) {
		String s = decode(run.toString());
		run.setLength(0);
		StringBuffer buf = new StringBuffer();
		boolean space = false;
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
				space = buf.length() > 0;
			} else {
				if (space) {
					buf.append(' ');
					space = false;
				}
				buf.append(ch);
			}
		}
		if (buf.length() > 0) {
			parts.addElement(buf.toString());
		}
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer buf = new StringBuffer();
		int k = 0;
		while (k < s.length()) {
			char ch = s.charAt(k);
			int semi = ch == '&' ? s.indexOf(';', k) : -1;
			if (semi > k && semi - k <= 8) {
				String ent = s.substring(k + 1, semi);
				String rep = null;
				if (ent.equals("amp")) {
					rep = "&";
				} else if (ent.equals("lt")) {
					rep = "<";
				} else if (ent.equals("gt")) {
					rep = ">";
				} else if (ent.equals("quot")) {
					rep = "\"";
				} else if (ent.equals("apos")) {
					rep = "'";
				} else if (ent.equals("nbsp")) {
					rep = " ";
				} else if (ent.startsWith("#") && ent.length() > 1) {
					try {
						rep = String.valueOf((char) Integer.parseInt(ent.substring(1)));
					} catch (NumberFormatException e) {
						rep = null;
					}
				}
				if (rep != null) {
					buf.append(rep);
					k = semi + 1;
					continue;
				}
			}
			buf.append(ch);
			k++;
		}
		return buf.toString();
	}

	private static byte[] readAll(InputStream i, int length) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(length > 0 ? length : 1024);
		byte[] chunk = new byte[1024];
		int total = 0;
		while (length < 0 || total < length) {
			int want = length < 0 ? chunk.length : Math.min(chunk.length, length - total);
			int got = i.read(chunk, 0, want);
			if (got < 0) {
				break;
			}
			buf.write(chunk, 0, got);
			total += got;
		}
		return buf.toByteArray();
	}

	private static String describe(Throwable t) {
		String m = t.getMessage();
		if (m == null || m.length() == 0) {
			m = t.getClass().getName();
		}
		return m;
	}

	private static void closeQuietly(InputStream i, OutputStream o, javax.microedition.io.Connection c) {
		try {
			if (i != null) {
				i.close();
			}
		} catch (Throwable ignored) {
		}
		try {
			if (o != null) {
				o.close();
			}
		} catch (Throwable ignored) {
		}
		try {
			if (c != null) {
				c.close();
			}
		} catch (Throwable ignored) {
		}
	}
}
