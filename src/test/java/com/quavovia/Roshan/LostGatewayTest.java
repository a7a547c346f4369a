package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The gateway goes away under a signed-in user (socket mode). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LostGatewayTest {
	@Test
	public void showsTheErrorAndTheLoginForm() throws Exception {
		startGateway();
		AppCanvas c = start();
		signIn(c, "omid", false);
		assertEquals(10, AppCanvas.screen);
		gateway.stop();
		// the error dialog shows before the app marks itself offline
		assertTrue(waitFor(() -> c.getDialog() != null && AppCanvas.screen == 15 && AppCanvas.presenceStatus == 99));
	}

	@Test
	public void waitsTheGivenDelayBeforeConnectingAgain() throws Exception {
		AppCanvas c = start();
		dismiss(c);
		// as a 301 sets them (f2 seconds, f4 attempts)
		AppCanvas.reconnectDelay = 2;
		AppCanvas.reconnectAttempts = 1;
		type(c, 318, "omid");
		type(c, 225, "pw");
		long start = System.currentTimeMillis();
		fire(c, 175);
		assertTrue(waitFor(() -> c.getDialog() != null && !c.isProgressShown()));
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}
}
