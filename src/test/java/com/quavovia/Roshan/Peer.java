package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import unnamed.Packet;
import unnamed.TypedValue;

/**
 * A second user for jobs between two accounts: a scripted client on the stand-in's socket port
 * that registers, logs in, sends packets and keeps every packet it receives.
 */
public class Peer {
	private final Socket socket;
	private final OutputStream out;
	private short version;
	public final Vector received = new Vector();

	public Peer() throws Exception {
		socket = new Socket("127.0.0.1", Emulator.tcpPort);
		out = socket.getOutputStream();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						Packet p = new Packet();
						p.readFrom(in);
						synchronized (received) {
							received.addElement(p);
							received.notifyAll();
						}
					}
				} catch (Throwable e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends a request with string fields (tag, value, tag, value...) and waits for its reply. */
	public Packet send(int id, Object... fields) throws Exception {
		Packet p = new Packet((short) id);
		for (int i = 0; i < fields.length; i += 2) {
			short tag = ((Integer) fields[i]).shortValue();
			Object v = fields[i + 1];
			p.addField(v instanceof String ? new TypedValue(tag, (String) v) : v instanceof Byte ? new TypedValue(tag, ((Byte) v).byteValue())
					: v instanceof Short ? new TypedValue(tag, ((Short) v).shortValue()) : new TypedValue(tag, ((Integer) v).intValue()));
		}
		p.setVersion(++version);
		synchronized (out) {
			p.writeTo(out);
		}
		return await(-1, version);
	}

	/** Waits for a received packet with this id (-1: any) and version (0: any). */
	public Packet await(int id, int v) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		synchronized (received) {
			while (System.currentTimeMillis() < end) {
				for (int i = 0; i < received.size(); i++) {
					Packet p = (Packet) received.elementAt(i);
					if ((id == -1 || p.getId() == id) && (v == 0 || p.getVersion() == v)) {
						received.removeElementAt(i);
						return p;
					}
				}
				received.wait(100);
			}
		}
		throw new AssertionError("no packet " + id);
	}

	/** Registers the user with the stand-in's captcha and logs in; returns the peer. */
	public static Peer signIn(String user) throws Exception {
		Peer peer = new Peer();
		Packet form = peer.send(101);
		String token = form.getStringField((short) 2);
		peer.send(103, 1, user, 2, "pw", 3, "+1555" + Math.abs(user.hashCode()), 4, Emulator.gateway.captcha(token), 5, token);
		Packet challenge = peer.send(200, 5, user, 9, (byte) 1);
		peer.send(202, 1, (challenge.getStringField((short) 1) + "pw").hashCode());
		peer.send(400);
		return peer;
	}

	public void close() throws Exception {
		socket.close();
	}
}
