package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The gateway goes away under a signed-in user (socket mode). */
public class LostGatewayTest {
	@Test
	public void showsTheErrorAndTheLoginForm() throws Exception {
		startGateway();
		AppCanvas c = start();
		signIn(c, "omid", false);
		assertEquals(10, AppCanvas.screen);
		gateway.stop();
		assertTrue(waitFor(() -> c.getDialog() != null && AppCanvas.screen == 15));
		assertEquals(99, AppCanvas.presenceStatus);
	}
}
