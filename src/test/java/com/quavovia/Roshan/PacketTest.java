/*
 * Checks the packet wire format by writing packets into one buffer and parsing them back. The
 * first test writes two packets back to back: one carries a version and one field of each value
 * type (string, int, byte, short, long), the other is bare. parseAll must split them and return
 * every field by tag, and it returns null for an empty buffer. The second test corrupts a valid
 * frame, first its first byte and then a field length, and expects an IOException each time.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.Packet;
import unnamed.TypedValue;

/** Packet framing both ways, as the gateway and the client read each other's packets. */
public class PacketTest {
	@Test
	public void packetsRoundTripBackToBackWithTheirTypedFields() throws Exception {
		Packet a = new Packet((short) 201);
		a.setVersion((short) 7);
		a.addField(new TypedValue((short) 1, "challenge"));
		a.addField(new TypedValue((short) 2, 42));
		a.addField(new TypedValue((short) 3, (byte) 5));
		a.addField(new TypedValue((short) 4, (short) 300));
		a.addField(new TypedValue((short) 5, 1234567890123L));
		Packet b = new Packet((short) 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		a.writeTo(out);
		b.writeTo(out);
		// Nothing separates the two packets in the buffer, so parseAll must find on its own where
		// the first one ends.
		Packet[] read = Packet.parseAll(out.toByteArray());
		assertEquals(2, read.length);
		assertEquals(201, read[0].getId());
		assertEquals(7, read[0].getVersion());
		assertEquals("challenge", read[0].getStringField((short) 1));
		assertEquals(42, read[0].getIntField((short) 2).intValue());
		assertEquals(5, read[0].getByteField((short) 3).byteValue());
		assertEquals(300, read[0].getShortField((short) 4).shortValue());
		assertEquals(1234567890123L, read[0].getLongField((short) 5).longValue());
		// Asking for a tag the packet lacks gives null, not an exception.
		assertNull(read[0].getField((short) 6));
		assertEquals(3, read[1].getId());
		assertNull(Packet.parseAll(new byte[0]));
	}

	@Test
	public void badFramesAreRefused() throws Exception {
		byte[] good = new Packet((short) 2).toBytes();
		// Overwrites the frame's first byte, which must hold the start byte for parsing to
		// succeed.
		good[0] = 0x03;
		try {
			Packet.parseAll(good);
			fail("bad start byte");
		} catch (Exception expected) {
			// Catching Exception and then testing its type turns any other exception into a failed
			// assertion. The AssertionError from fail is not an Exception, so it passes through.
			assertTrue(expected instanceof IOException);
		}
		Packet p = new Packet((short) 2);
		p.addField(new TypedValue((short) 1, "x"));
		byte[] bytes = p.toBytes();
		bytes[14] = 100; // field length beyond the declared payload
		try {
			Packet.parseAll(bytes);
			fail("field length");
		} catch (Exception expected) {
			assertTrue(expected instanceof IOException);
		}
	}
}
