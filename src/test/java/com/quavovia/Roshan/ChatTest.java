/*
 * Runs chat between the emulated app signed in as one user, a second account driven packet by
 * packet through Peer, and a third account that writes once. setUp signs in the first two, adds
 * the peer to the app's list and has the peer answer, so every test can reach the conversation.
 * NAME_ASCENDING keeps a1 to a6 in order, and tab 3, opened in a1, serves as the conversation from
 * then on. a4 replaces the static peer with a new connection that later tests keep using. say and
 * write carry a message in each direction, and chat, last and flagged read the tabs' state.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatLines;
import unnamed.ImageGrid;
import unnamed.ImageItem;
import unnamed.Packet;
import unnamed.Tab;

/**
 * The chat jobs between two users on the gateway stand-in: ana in the emulator (socket mode),
 * bo a scripted second client; cy writes once without being in ana's list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static AppCanvas c;
	static Peer bo;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		signIn(c, "ana", false);
		bo = Peer.signIn("bo");
		// ana adds bo to her list; bo lets ana see him (and adds her back)
		c.gateway.sendContactUpdate("Bo", null, "bo", null, null, null, null, -1, false, null);
		// The contact's row must be in the list before the peer waits for the request 412; it then
		// answers with 413.
		assertTrue(waitFor(() -> c.contactView.indexOfContactName("Bo") != -1));
		bo.await(412, 0);
		bo.send(413, 1, "ana", 2, (byte) 1);
	}

	static ChatLines chat(int tab) {
		return c.tabs.getChat(tab);
	}

	static String last(int tab) {
		return (String) chat(tab).lines.lastElement();
	}

	static boolean flagged(int tab) {
		return ((Tab) c.tabs.items.elementAt(tab)).isFlagged();
	}

	/** Fire on the conversation, the message in the editor, OK. */
	static void say(String text) {
		// FIRE on the conversation opens the editor; nothing waits afterwards, so callers check
		// the result themselves.
		key(c, Canvas.FIRE);
		TextBox box = c.getEditBox();
		box.setString(text);
		c.commandAction(c.okCommand, box);
	}

	/** bo (or another peer) sends a text to ana. */
	static void write(Peer from, String text) throws Exception {
		// Packet 500 carries the text in field 8, the same field the peer reads back in a2; the
		// reply's id must be 1.
		assertEquals(1, from.send(500, 1, (byte) 1, 3, (byte) 1, 4, "ana", 6, (short) 1, 8, text).getId());
	}

	@Test
	public void a1_opensAChatWithAContactOfTheList() throws Exception {
		// Moves down until the selected row carries the label "Bo", the name given in setUp.
		while (!"Bo".equals(c.contactView.getItem(c.contactView.getSelected()).label)) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
		assertEquals(6, AppCanvas.screen);
		// The new conversation opens as tab 3, the index the later tests use.
		assertEquals(3, c.tabs.selected);
		assertEquals("Bo", chat(3).title);
		paint(c);
	}

	@Test
	public void a2_sendsAndReceivesMessagesInTabs() throws Exception {
		say("hello bo");
		// The own line is in the transcript straight after OK, coloured with nick colour 0, before
		// the peer has read it.
		assertEquals("\u00a4" + UiDrawing.nickColor(0) + "\u00a4ana: \u00a4hello bo", last(3));
		Packet p = bo.await(500, 0);
		assertEquals("ana", p.getStringField((short) 2));
		assertEquals("hello bo", p.getStringField((short) 8));

		write(bo, "hi ana");
		assertTrue(waitFor(() -> last(3).endsWith("bo: \u00a4hi ana")));
		// A message to the conversation on screen leaves its tab unflagged; after key -7 leaves
		// it, the next message flags it.
		assertFalse(flagged(3));
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
		write(bo, "still there?");
		assertTrue(waitFor(() -> flagged(3) && last(3).endsWith("still there?")));

		Peer cy = Peer.signIn("cy");
		write(cy, "I am cy");
		// A sender not in the list gets a fifth tab, index 4, which is flagged while the selection
		// stays on tab 0.
		assertTrue(waitFor(() -> c.tabs.items.size() == 5 && flagged(4)));
		assertEquals("cy", chat(4).title);
		assertEquals(0, c.tabs.selected);
		cy.close();
	}

	@Test
	public void a3_switchesClosesAndScrollsTabs() throws Exception {
		// LEFT from tab 0 wraps to the last tab, and selecting a tab clears its flag.
		key(c, Canvas.LEFT);
		assertEquals(4, c.tabs.selected);
		assertEquals(6, AppCanvas.screen);
		assertFalse(flagged(4));
		key(c, Canvas.LEFT);
		assertEquals(3, c.tabs.selected);
		assertFalse(flagged(3));
		key(c, Canvas.RIGHT);
		key(c, -6);
		// RIGHT moved back to tab 4, so item 395 closes it, leaving four tabs with tab 3 selected.
		choose(c, 395);
		assertEquals(4, c.tabs.items.size());
		assertEquals(3, c.tabs.selected);
		assertEquals("Bo", chat(3).title);

		// Thirty lines are more than the view holds, and the view follows the bottom (SCROLL_DOWN)
		// until a key moves it.
		for (int i = 0; i < 30; i++) {
			write(bo, "line " + i);
		}
		assertTrue(waitFor(() -> last(3).endsWith("line 29")));
		ChatLines chat = chat(3);
		assertEquals(ChatLines.SCROLL_DOWN, chat.scrollMode);
		int top = chat.topIndex;
		// Two UP presses switch to SCROLL_UP but move topIndex back by only one.
		key(c, Canvas.UP);
		key(c, Canvas.UP);
		assertEquals(ChatLines.SCROLL_UP, chat.scrollMode);
		assertEquals(top - 1, chat.topIndex);
		// the line cut at the bottom stays inside the panel's frame
		int[] edge = new int[AppCanvas.screenWidth];
		// One row of pixels two above chatBottom is read from the painted screen; apart from two
		// pixels at each side, every pixel must have the colour of int resource 124.
		paint(c).getRGB(edge, 0, edge.length, 0, AppCanvas.chatBottom - 2, edge.length, 1);
		for (int x = 2; x < edge.length - 2; x++) {
			// The mask drops the alpha byte before comparing.
			assertEquals(UiDrawing.getIntResource(124), edge[x] & 0xffffff);
		}
		// Three DOWN presses go back to following the bottom, with the last line at bottomIndex.
		key(c, Canvas.DOWN);
		key(c, Canvas.DOWN);
		key(c, Canvas.DOWN);
		assertEquals(ChatLines.SCROLL_DOWN, chat.scrollMode);
		assertEquals(chat.lines.size() - 1, chat.bottomIndex);
	}

	@Test
	public void a4_deliversToAnOfflineContactAtLoginAndShowsAFailedSend() throws Exception {
		bo.close();
		// ana's list shows bo offline
		assertTrue(waitFor(() -> c.contactView.getItem(c.contactView.indexOfContactName("Bo")).ownPresence == 99));
		// Written while the peer is offline, so the message must wait for the peer's next login.
		say("see you later");
		bo = new Peer();
		Packet challenge = bo.send(200, 5, "bo", 9, (byte) 1);
		// The reply to 200 carries a challenge in field 1; the hash code of the challenge followed
		// by the password answers it, and after 400 the stored message arrives as a 500.
		bo.send(202, 1, (challenge.getStringField((short) 1) + "pw").hashCode());
		bo.send(400);
		assertEquals("see you later", bo.await(500, 0).getStringField((short) 8));

		// 417 with byte 2 makes the next send fail; the error shows in colour 2 and wraps so that
		// its last line is "messages.".
		bo.send(417, 1, "ana", 2, (byte) 2);
		say("are you there?");
		assertTrue(waitFor(() -> last(3).equals("messages.")));
		assertEquals("\u00a4" + UiDrawing.nickColor(2) + "\u00a4Error: \u00a4bo does not accept your ",
				chat(3).lines.elementAt(chat(3).lines.size() - 2));
		// Byte 1 is sent again so the peer accepts messages for the later tests.
		bo.send(417, 1, "ana", 2, (byte) 1);
	}

	@Test
	public void a5_insertsAndShowsEmoticons() throws Exception {
		// bo's aliases are marked as written and drawn with the pictures of the gateway's set
		write(bo, "hi :-) and (wink)");
		assertTrue(waitFor(() -> last(3).endsWith("hi \u00b1:-)\u00b1 and \u00b1(wink)\u00b1")));
		// Each try paints again, and the wait ends when both pictures sit in the cache as
		// ImageItem.
		assertTrue(waitFor(() -> {
			paint(c);
			return ImageGrid.cache.get(";)") instanceof ImageItem && ImageGrid.cache.get(":)") instanceof ImageItem;
		}));
		assertEquals(";)", ImageGrid.getImage("(wink)").title);
		assertNotNull(ImageGrid.loadFromStore(";)").icon);
		assertEquals(";)", ImageGrid.loadFromStore("(wink)").title);

		// the picker shows the set the gateway sent after the login; fire adds the key to the message
		key(c, Canvas.FIRE);
		TextBox box = c.getEditBox();
		box.setString("look ");
		c.commandAction(c.emoticonCommand, box);
		// The emoticon command opens the picker (screen 7) over the editor, which holds "look ".
		assertEquals(7, AppCanvas.screen);
		java.util.List<Object> set = new java.util.ArrayList<Object>(ImageGrid.words);
		// A sorted copy is compared, so the order in which the keys arrived does not matter.
		java.util.Collections.sort(set, null);
		assertEquals("[(plain), :(, :), :o, ;)]", set.toString());
		assertTrue(ImageGrid.phrases.contains("(wink)") && ImageGrid.phrases.contains(":-)"));
		paint(c);
		// RIGHT moves to the second key, and FIRE appends words.elementAt(1) to the text and
		// returns to screen 6.
		key(c, Canvas.RIGHT);
		key(c, Canvas.FIRE);
		String chosen = (String) ImageGrid.words.elementAt(1);
		assertEquals(6, AppCanvas.screen);
		assertEquals("look " + chosen, c.getEditBox().getString());
		c.commandAction(c.okCommand, c.getEditBox());
		assertTrue(last(3).endsWith("ana: \u00a4look \u00b1" + chosen + "\u00b1"));
		// The chosen key is also sent on its own in field 11 of the 500.
		assertEquals(chosen, bo.await(500, 0).getStringField((short) 11));

		// a key the gateway has no picture for gets the placeholder
		key(c, Canvas.FIRE);
		c.commandAction(c.emoticonCommand, c.getEditBox());
		// A key with no picture is added by hand; painting asks for it, and the cache then holds a
		// placeholder whose hint is "not found".
		ImageGrid.words.addElement("(gone)");
		assertTrue(waitFor(() -> {
			paint(c);
			return ImageGrid.cache.get("(gone)") != null;
		}));
		assertEquals("not found", ImageGrid.getImage("(gone)").hint);
		key(c, -7);
		c.commandAction(new Command("Back", Command.BACK, 1), c.getEditBox());

		// the gateway's reload commands load the set again
		gateway.admin("emoticons");
		// The reload drops the added key from both the cache and the words.
		assertTrue(waitFor(() -> !ImageGrid.cache.containsKey("(gone)") && !ImageGrid.words.contains("(gone)")));
		ImageGrid.words.addElement("(gone)");
		// The admin command "cmd ana 3" also reloads: the key added again is gone and five keys
		// remain.
		gateway.admin("cmd ana 3");
		assertTrue(waitFor(() -> !ImageGrid.words.contains("(gone)")));
		assertEquals(5, ImageGrid.words.size());
	}

	@Test
	public void a6_showsTheFeedAndOpensItsLinks() throws Exception {
		String base = "http://127.0.0.1:" + httpPort;
		gateway.admin("feed bo An older item: <a href=\"" + base + "/pages/a.html\">first page</a>");
		// Over a second between the two items gives them different times, so the newer one sorts
		// first.
		Thread.sleep(1100);
		gateway.admin("feed bo A newer item, <a href=\"" + base + "/pages/b.html\">second page</a> and more text");
		assertTrue(waitFor(() -> flagged(1)));
		key(c, -7);
		key(c, Canvas.RIGHT);
		assertEquals(1, c.tabs.selected);
		assertEquals(10, AppCanvas.screen);
		assertFalse(flagged(1));
		// Waits until painting has put the author's avatar URL into the image cache.
		assertTrue(waitFor(() -> {
			paint(c);
			return c.messages.imageCache.containsKey(base + "/avatar/bo");
		}));
		// The first DOWN selects item 0 and its link, the newer page; the next DOWN goes to the
		// older item's link.
		key(c, Canvas.DOWN);
		assertEquals(0, c.messages.selectedIndex);
		assertEquals(base + "/pages/b.html", c.messages.getSelectedLink());
		key(c, Canvas.DOWN);
		assertEquals(base + "/pages/a.html", c.messages.getSelectedLink());
		// FIRE on a link opens the page view (screen 48) with that URL as the request.
		key(c, Canvas.FIRE);
		assertEquals(48, AppCanvas.screen);
		assertEquals(base + "/pages/a.html", c.pageRequest);
	}
}
