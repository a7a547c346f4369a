// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: one client session (a TCP connection, or an HTTP session id) and the context of
// one request being handled.
package gateway;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.Packet;

final class Session {
	final boolean http;
	final Socket socket; // TCP mode only
	final OutputStream out; // TCP mode only
	final Object writeLock = new Object();
	final List<Packet> queue = new ArrayList<Packet>(); // pushes not yet written / polled
	final List<Packet> held = new ArrayList<Packet>(); // status pushes held until the list sync
	final Set<String> rooms = new LinkedHashSet<String>();

	String sid, challenge, lang;
	Store.Account account; // set at 200, logged in once state >= ONLINE
	int state = Store.NEW;
	short lastSeenVersion;
	long lastSeen = System.currentTimeMillis();
	int width, height, themeId;
	byte loginPresence = 1;
	boolean ended, closeAfterFlush;
	boolean emoticonsDue; // socket mode: the emoticon set waits for a quiet client

	Session(boolean http, Socket socket, OutputStream out) {
		this.http = http;
		this.socket = socket;
		this.out = out;
	}

	/** A version for unsolicited packets that can't equal the request in flight (Protocol §1.2). */
	short pushVersion() {
		return versionAfter(lastSeenVersion);
	}

	static short versionAfter(int seen) {
		return (short) (((seen + 16384) % 32767 + 32767) % 32767 + 1);
	}

	String who() {
		return (http ? "http" : "tcp") + (account != null ? ":" + account.username : "") + (sid != null ? ":" + sid : "");
	}
}

/** One request being handled: the direct replies copy its version. */
final class Ctx {
	final Store st;
	final Session s;
	final Packet req;
	final List<Packet> replies = new ArrayList<Packet>();

	Ctx(Store st, Session s, Packet req) {
		this.st = st;
		this.s = s;
		this.req = req;
	}

	void reply(Packet p) {
		p.setVersion(req.getVersion());
		replies.add(p);
	}

	String s(int tag) {
		return req.getStringField((short) tag);
	}

	Integer i(int tag) {
		return req.getField((short) tag) == null ? null : req.getIntField((short) tag);
	}

	Integer b(int tag) {
		Byte v = req.getField((short) tag) == null || req.getField((short) tag).getLength() == 0 ? null : req.getByteField((short) tag);
		return v == null ? null : Integer.valueOf(v.intValue());
	}

	Integer sh(int tag) {
		Short v = req.getField((short) tag) == null ? null : req.getShortField((short) tag);
		return v == null ? null : Integer.valueOf(v.intValue());
	}

	Store.Account me() {
		return s.account;
	}
}
