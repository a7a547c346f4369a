package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Packet;
import unnamed.ProtocolMessage;
import unnamed.TypedValue;

/**
 * The rules the IM network jobs rest on, with the gateway's pushes handed to the client as they
 * arrive: which network's presence a contact shows, and a network's contacts when it drops.
 */
public class ImRulesTest {
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = start();
	}

	/** A push: string values, byte values (Byte), the rest ints. */
	static void push(int id, Object... fields) {
		Packet p = new Packet((short) id);
		p.setVersion((short) 9);
		for (int i = 0; i < fields.length; i += 2) {
			short tag = ((Integer) fields[i]).shortValue();
			p.addField(fields[i + 1] instanceof String ? new TypedValue(tag, (String) fields[i + 1])
					: fields[i + 1] instanceof Byte ? new TypedValue(tag, ((Byte) fields[i + 1]).byteValue())
							: new TypedValue(tag, ((Integer) fields[i + 1]).intValue()));
		}
		c.gateway.processResponses(new Packet[] { p });
	}

	static ProtocolMessage contact(int id) {
		int i = c.contactView.indexOfContact(id);
		return i == -1 ? null : c.contactView.getItem(i);
	}

	@Test
	public void theFirstNetworkOnlineGivesTheContactsPresence() throws Exception {
		// own network offline, network 1 away (3), network 4 online
		push(402, 1, 501, 3, "pat", 12, "pat", 13, (byte) 99, 14, "pat1", 15, (byte) 3, 16, "pat4", 17, (byte) 1);
		assertEquals(3, contact(501).presence);
		push(404, 1, 501, 2, (byte) 1);
		assertEquals(1, contact(501).presence);
		push(404, 1, 501, 2, (byte) 99, 3, (byte) 99);
		assertEquals(1, contact(501).presence);
		assertEquals(99, contact(501).im1Presence);
		// all offline: the own network's 99; a contact only on a network leaves the list
		push(404, 1, 501, 4, (byte) 99);
		assertEquals(99, contact(501).presence);
		push(402, 1, 502, 3, "quin", 14, "quin1", 15, (byte) 4);
		assertEquals(4, contact(502).presence);
		push(404, 1, 502, 3, (byte) 99);
		assertNull(contact(502));
	}

	@Test
	public void aDroppedNetworkTakesOnlyItsOwnContacts() throws Exception {
		push(402, 1, 503, 3, "a-one", 14, "a1", 15, (byte) 1);
		push(402, 1, 504, 3, "b-two", 14, "b1", 15, (byte) 1, 18, "b2", 19, (byte) 4);
		push(402, 1, 505, 3, "c-three", 12, "c", 13, (byte) 1, 14, "c1", 15, (byte) 1);
		AppCanvas.firstImOnline = true;
		push(207, 1, (byte) 2, 2, (byte) 0, 3, "gone");
		assertEquals("gone", c.getDialog().getLine(0));
		dismiss(c);
		assertFalse(AppCanvas.firstImOnline);
		// a-one was only on network 1; b-two is still on network 2, c-three on the own network
		assertNull(contact(503));
		assertEquals(99, contact(504).im1Presence);
		assertEquals(4, contact(504).presence);
		assertEquals(99, contact(505).im1Presence);
		assertEquals(1, contact(505).presence);
	}
}
