package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** HTTP mode: connect and log in, then the gateway ends the HTTP session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpSessionTest {
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
	}

	@Test
	public void a1_connectsAndLogsInOverHttp() throws Exception {
		signIn(c, "sara", true);
		assertEquals(10, AppCanvas.screen);
		assertEquals(Main.httpMode, AppCanvas.getIntSetting(10));
		assertEquals("127.0.0.1:" + httpPort, AppCanvas.getStringSetting(1));
		assertNotNull(ChoiceField.sessionId);
		// the gateway's emoticon set came with the login's reply
		assertEquals(5, unnamed.ImageGrid.words.size());
	}

	@Test
	public void a2_anEndedSessionReturnsToTheLoginForm() throws Exception {
		gateway.admin("kick sara Closed by the operator.");
		assertTrue(waitFor(() -> AppCanvas.screen == 15 && c.getDialog() != null));
		assertEquals("Closed by the operator.", c.getDialog().getLine(0));
	}
}
