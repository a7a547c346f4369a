package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatLines;
import unnamed.MenuList;
import unnamed.Packet;
import unnamed.ProtocolMessage;

/**
 * The IM network jobs on the gateway stand-in, which simulates the networks: ivy in the emulator
 * (socket mode), jon and kit scripted second clients with accounts on network 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImNetworksTest {
	static AppCanvas c;
	static Peer jon, kit;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		signIn(c, "ivy", false);
		jon = onNetwork1("jon");
		kit = onNetwork1("kit");
		// ivy's contact jon has a handle on network 1
		c.gateway.sendContactUpdate("Jon", null, "jon", null, "jon1", null, null, -1, false, null);
		assertTrue(waitFor(() -> c.contactView.indexOfContactName("Jon") != -1));
	}

	/** A second user signed in to this network and to network 1 as name + "1". */
	static Peer onNetwork1(String name) throws Exception {
		Peer p = Peer.signIn(name);
		p.send(906);
		p.send(907, 15, name + "1", 16, "x");
		assertEquals(1, p.send(206, 1, (byte) 2, 2, (byte) 1, 3, (byte) 0).getId());
		return p;
	}

	static ProtocolMessage jonContact() {
		return c.contactView.getItem(c.contactView.indexOfContactName("Jon"));
	}

	/** Main menu, IM networks, then the network or item labelled by string id. */
	static void imMenu(int id) throws Exception {
		key(c, -6);
		choose(c, 415);
		choose(c, id);
		// the replies hide the progress before they open the network's form or menu
		assertTrue(idle(c));
		assertFalse(c.isProgressShown());
	}

	static String dialog() {
		String text = "";
		for (int i = 0; i < c.getDialog().lines.size(); i++) {
			text += c.getDialog().getLine(i);
		}
		return text;
	}

	static String last(int tab) {
		ChatLines chat = c.tabs.getChat(tab);
		return chat.lines.size() > 0 ? (String) chat.lines.lastElement() : "";
	}

	@Test
	public void a1_setsUpNetworkAccounts() throws Exception {
		imMenu(197);
		assertEquals(22, AppCanvas.screen);
		type(c, 318, "ivy1");
		type(c, 225, "pw");
		fire(c, 257);
		// the 907 reply hides the progress before it marks the network set up and leaves the form
		assertTrue(idle(c));
		assertTrue(AppCanvas.firstImConfigured);
		assertEquals(1, AppCanvas.getIntSetting(4));
		assertEquals(10, AppCanvas.screen);
		// network 2 without a password
		imMenu(333);
		type(c, 318, "ivy2");
		fire(c, 257);
		assertTrue(idle(c));
		assertTrue(AppCanvas.secondImConfigured);
		assertEquals(1, AppCanvas.getIntSetting(5));

		// a network set up opens its menu; its account can be changed
		imMenu(197);
		MenuList menu = (MenuList) c.popups.lastElement();
		assertEquals(UiDrawing.getStringResource(197), menu.getHeader());
		assertEquals(UiDrawing.getStringResource(175), menu.getItemText(0));
		choose(c, 45);
		assertEquals(22, AppCanvas.screen);
		assertEquals("ivy1", c.fieldValue(318));
		assertEquals("pw", c.fieldValue(225));
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void a2_signsInAndOutOfANetwork() throws Exception {
		imMenu(197);
		choose(c, 175);
		assertTrue(waitFor(() -> AppCanvas.firstImOnline && jonContact().im1Presence == 1));
		paint(c);
		imMenu(197);
		choose(c, 345);
		assertTrue(waitFor(() -> !AppCanvas.firstImOnline && jonContact().im1Presence == 99));

		// the stand-in refuses network 2 without a password
		imMenu(333);
		choose(c, 175);
		assertTrue(waitFor(() -> c.getDialog() != null));
		assertEquals("IM2 refused ivy2: no password.", dialog());
		dismiss(c);
		assertFalse(AppCanvas.secondImOnline);

		// all networks in turn: network 1 signs in, network 2 is refused
		imMenu(416);
		assertTrue(waitFor(() -> c.imSetupStep == 4 && c.getDialog() != null));
		assertEquals("IM2 refused ivy2: no password.", dialog());
		dismiss(c);
		assertTrue(AppCanvas.firstImOnline);
		assertTrue(waitFor(() -> jonContact().im1Presence == 1));

		// the network drops the session: its dialog, its contacts offline
		gateway.admin("imdrop ivy 2 IM1 closed the session.");
		assertTrue(waitFor(() -> c.getDialog() != null));
		assertEquals("IM1 closed the session.", dialog());
		dismiss(c);
		assertTrue(waitFor(() -> !AppCanvas.firstImOnline));
		assertEquals(99, jonContact().im1Presence);
		assertEquals(jonContact().ownPresence, jonContact().presence);
	}

	@Test
	public void a3_chatsOnTheNetwork() throws Exception {
		imMenu(197);
		choose(c, 175);
		assertTrue(waitFor(() -> AppCanvas.firstImOnline && !c.isProgressShown()));

		// jon writes on network 1: his contact's tab, whose replies go on network 1
		jon.send(500, 1, (byte) 4, 3, (byte) 1, 4, "ivy1", 6, (short) 1, 8, "hi on IM1");
		assertTrue(waitFor(() -> c.tabs.items.size() == 4 && last(3).endsWith("jon1: \u00a4hi on IM1")));
		key(c, Canvas.LEFT);
		assertEquals(3, c.tabs.selected);
		assertEquals("Jon", c.tabs.getChat(3).title);
		key(c, Canvas.FIRE);
		TextBox box = c.getEditBox();
		box.setString("hi jon");
		c.commandAction(c.okCommand, box);
		Packet p = jon.await(500, 0);
		assertEquals(4, p.getByteField((short) 1).intValue());
		assertEquals("ivy1", p.getStringField((short) 2));
		assertEquals("hi jon", p.getStringField((short) 8));

		// kit, in no list, writes on network 1: a tab found again by the handle
		kit.send(500, 1, (byte) 4, 3, (byte) 1, 4, "ivy1", 6, (short) 1, 8, "I am kit");
		assertTrue(waitFor(() -> c.tabs.items.size() == 5));
		key(c, Canvas.RIGHT);
		assertEquals(4, c.tabs.selected);
		key(c, Canvas.FIRE);
		box = c.getEditBox();
		box.setString("hello kit");
		c.commandAction(c.okCommand, box);
		p = kit.await(500, 0);
		assertEquals(4, p.getByteField((short) 1).intValue());
		assertEquals("hello kit", p.getStringField((short) 8));
		kit.send(500, 1, (byte) 4, 3, (byte) 1, 4, "ivy1", 6, (short) 1, 8, "again");
		assertTrue(waitFor(() -> last(4).endsWith("kit1: \u00a4again")));
		assertEquals(5, c.tabs.items.size());
	}

	@Test
	public void a4_removesANetworkAccount() throws Exception {
		imMenu(197);
		choose(c, 417);
		assertTrue(waitFor(() -> !AppCanvas.firstImConfigured && c.getDialog() != null));
		assertEquals("Your IM1 account was removed.", dialog());
		dismiss(c);
		assertEquals(4, c.imSetupStep);
		assertTrue(waitFor(() -> !AppCanvas.firstImOnline));
		// the network asks for an account again
		imMenu(197);
		assertEquals(22, AppCanvas.screen);
		assertEquals("", c.fieldValue(318));
	}
}
