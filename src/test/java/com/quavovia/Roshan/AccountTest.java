/*
 * Walks one emulated app through connecting in socket mode, registering with a picture code,
 * logging in and out, and exiting. NAME_ASCENDING keeps a1 to a5 in that order, because each test
 * starts on the screen the previous one left.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.ItemListScreen;

/** The account jobs in socket mode, in the order a new user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
	}

	@Test
	public void a1_connectsToTheGatewayInSocketMode() throws Exception {
		connect(c, false);
		assertEquals(43, AppCanvas.screen);
		// connect stores the choice in settings: the mode in int setting 10, and the host and port
		// in string settings 1 and 2.
		assertEquals(Main.socketMode, AppCanvas.getIntSetting(10));
		assertEquals("127.0.0.1", AppCanvas.getStringSetting(1));
		assertEquals(String.valueOf(tcpPort), AppCanvas.getStringSetting(2));
	}

	@Test
	public void a2_registersWithTheCaptchaAfterAWrongOne() throws Exception {
		fire(c, 244);
		assertTrue(waitFor(() -> AppCanvas.screen == 30 && c.form.type == 30 && !c.isProgressShown()));
		type(c, 318, "amir");
		type(c, 225, "Secret1");
		type(c, 189, "+15550100");
		type(c, 259, "wrong");
		fire(c, 296);
		assertTrue(waitFor(() -> c.getDialog() != null));
		assertTrue(c.getDialog().getLine(0).startsWith("The picture code was wrong"));
		// A wrong code keeps what was typed, so only the code field is filled again.
		assertEquals("amir", c.fieldValue(318));
		dismiss(c);
		// The token of the shown picture is read from field 2 of the resources packet, and
		// gateway.captcha gives the code accepted for it.
		String token = ItemListScreen.resources.getStringField((short) 2);
		type(c, 259, gateway.captcha(token));
		fire(c, 296);
		assertTrue(waitFor(() -> c.getDialog() != null && !c.isProgressShown()));
		dismiss(c);
		assertEquals(15, AppCanvas.screen);
		// Registration stores the credentials, and loadCredentials reads them back with the name
		// first.
		assertTrue(GatewayClient.loadCredentials());
		assertEquals("amir", GatewayClient.credentials[0]);
	}

	@Test
	public void a3_logsInAfterAWrongPasswordAndAnEmptyName() throws Exception {
		paint(c);
		type(c, 318, "amir");
		type(c, 225, "nope");
		fire(c, 175);
		assertTrue(waitFor(() -> c.getDialog() != null && !c.isProgressShown()));
		assertEquals("Wrong password for amir.", c.getDialog().getLine(0));
		dismiss(c);
		// A name made only of a space is rejected before any request: no progress shows and the
		// focus moves to the name field.
		type(c, 318, " ");
		fire(c, 175);
		assertFalse(c.isProgressShown());
		assertEquals(entry(c, 318), c.form.getSelectedIndex());
		type(c, 318, "amir");
		fire(c, 258);
		fire(c, 176);
		// This password differs from the registered "Secret1" only in case, and the login still
		// succeeds.
		type(c, 225, "SECRET1");
		fire(c, 175);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && "amir".equals(AppCanvas.userName) && !c.isProgressShown()));
		assertEquals(1, AppCanvas.getIntSetting(1));
		assertEquals(1, AppCanvas.getIntSetting(13));
		assertEquals(99, gateway.presenceOf("amir"));
	}

	@Test
	public void a4_logsOutToTheRememberedLoginForm() throws Exception {
		key(c, -6);
		choose(c, 345);
		assertTrue(waitFor(() -> AppCanvas.screen == 15 && !c.isProgressShown()));
		paint(c);
		assertEquals("amir", c.fieldValue(318));
		// After logout the form still holds the name and password of the last login.
		assertEquals("SECRET1", c.fieldValue(225));
		assertTrue(waitFor(() -> gateway.presenceOf("amir") == 99));
	}

	@Test
	public void a5_exitEndsTheMidlet() throws Exception {
		key(c, -6);
		choose(c, 346);
		// The exit is over once the bridge no longer reports Main.instance as the current MIDlet.
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance));
	}
}
