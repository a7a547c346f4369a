/*
 * Drives the emulated client, signed in as rae, through the room and group chat flows against the
 * gateway started in setUp, while sol and tam answer as scripted peers over their own connections.
 * The tests run in name order and share static state, so each one starts on the screen, tabs and
 * rooms the one before left. For example, a3 enters the room Den that a2 created, and a5 starts
 * from the private chat with sol that a4 opened. The helpers read the canvas (line, last, loaded,
 * dialog), press keys and commands on it (fireRow, edit), and wait for packets on a peer (heard).
 */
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
import unnamed.Line;
import unnamed.MenuList;
import unnamed.Packet;

/**
 * The room and group chat jobs on the gateway stand-in: rae in the emulator (socket mode), sol
 * and tam scripted second clients.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
	/**
	 * The one emulated client, kept static so that every test goes on from the state the previous
	 * test left.
	 */
	static AppCanvas c;
	/**
	 * Scripted second clients: a test sends their requests with send and reads what the gateway
	 * pushes to them with await.
	 */
	static Peer sol, tam;

	/**
	 * The gateway must run before the client and the peers sign in, since all three connect to it;
	 * rae signs in first, then sol and tam.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		signIn(c, "rae", false);
		sol = Peer.signIn("sol");
		tam = Peer.signIn("tam");
	}

	/**
	 * Row i of the room list, cast to Line; it reads the list as it stands, so a test waits for
	 * loaded() before it calls this.
	 */
	static Line line(int i) {
		return (Line) c.roomList.rows.elementAt(i);
	}

	/**
	 * Gives an empty string when the tab holds no lines yet, so the waitFor conditions can be
	 * checked before the expected line arrives.
	 */
	static String last(int tab) {
		ChatLines chat = c.tabs.getChat(tab);
		return chat.lines.size() > 0 ? (String) chat.lines.lastElement() : "";
	}

	/** The room list came in whole. */
	static boolean loaded() {
		// Both conditions are needed: the list's end flag alone could be seen while the progress
		// indicator still shows.
		return AppCanvas.roomListEnded && !c.isProgressShown();
	}

	/** The text of the dialog that shows, its lines joined. */
	static String dialog() {
		// Expects a dialog with at least one line; the lines are joined with no separator, so the
		// assertions compare the whole message as one string.
		String text = c.getDialog().getLine(0);
		for (int i = 1; i < c.getDialog().lines.size(); i++) {
			text += c.getDialog().getLine(i);
		}
		return text;
	}

	/** Moves along the room list to the row with this text and presses fire on it. */
	static void fireRow(String text) {
		// The text must be on the list: the search stops only at a match. It finds the index
		// first, then moves there, because fire acts only on the selected row.
		int row = 0;
		while (!text.equals(line(row).text)) {
			row++;
		}
		// Each UP or DOWN press moves the selection by one row. Going from row 1 to row 11, for
		// example, takes ten DOWN presses.
		while (c.roomList.selected != row) {
			key(c, c.roomList.selected < row ? Canvas.DOWN : Canvas.UP);
		}
		key(c, Canvas.FIRE);
	}

	/** Types text in the editor that shows and presses OK. */
	static void edit(String text) {
		// Only works while the editor shows; commandAction with okCommand stands for the user
		// pressing OK on it.
		TextBox box = c.getEditBox();
		box.setString(text);
		c.commandAction(c.okCommand, box);
	}

	/** The next line sol or tam gets in a room or group chat with this text. */
	static Packet heard(Peer p, String text) throws Exception {
		// Packets whose field 8 differs, such as join notices or earlier lines, are read and
		// dropped, so the packet returned is the first one with this text.
		Packet q;
		do {
			q = p.await(500, 0);
		} while (!text.equals(q.getStringField((short) 8)));
		return q;
	}

	@Test
	public void a1_browsesTheRoomsPageByPage() throws Exception {
		// Two RIGHT presses lead from the tabs to screen 55, the room list; the list loads in the
		// background, hence the wait.
		key(c, Canvas.RIGHT);
		key(c, Canvas.RIGHT);
		assertTrue(waitFor(() -> AppCanvas.screen == 55 && loaded()));
		// the stand-in's 12 rooms, 10 a page: the header with the page count, the rooms, next page
		assertEquals("Chat rooms p.1/2", line(0).text);
		assertEquals("Lobby", line(1).text);
		assertEquals("(0/50)", line(1).rightText);
		assertEquals(12, c.roomList.rows.size());
		assertEquals(UiDrawing.getStringResource(207), line(11).text);
		// Row 0 is the header, so the selection starts on the first room.
		assertEquals(1, c.roomList.selected);
		paint(c);
		// Page 2 holds the two remaining rooms between the header and resource 231, which leads
		// back to page 1: four rows in all.
		fireRow(UiDrawing.getStringResource(207));
		assertTrue(waitFor(() -> loaded()));
		assertEquals("Chat rooms p.2/2", line(0).text);
		assertEquals("Help", line(1).text);
		assertEquals("Night owls", line(2).text);
		assertEquals(UiDrawing.getStringResource(231), line(3).text);
		assertEquals(4, c.roomList.rows.size());
		fireRow(UiDrawing.getStringResource(231));
		assertTrue(waitFor(() -> loaded()));
		assertEquals("Chat rooms p.1/2", line(0).text);
		assertEquals("Lobby", line(1).text);
	}

	@Test
	public void a2_searchesAndCreatesRooms() throws Exception {
		// Key -6 opens the menu and item 411 the search editor; "night" matches one room, followed
		// by the three action rows 195, 261 and 85.
		key(c, -6);
		choose(c, 411);
		edit("night");
		assertTrue(waitFor(() -> loaded()));
		assertEquals(5, c.roomList.rows.size());
		assertEquals("Search rooms: night", line(0).text);
		assertEquals("Night owls", line(1).text);
		assertEquals(UiDrawing.getStringResource(195), line(2).text);
		assertEquals(UiDrawing.getStringResource(261), line(3).text);
		assertEquals(UiDrawing.getStringResource(85), line(4).text);
		// A search for "den" finds no room at this point, so resource 195 moves up to row 1,
		// straight below the header.
		fireRow(UiDrawing.getStringResource(195));
		edit("den");
		assertTrue(waitFor(() -> loaded()));
		assertEquals("Search rooms: den", line(0).text);
		assertEquals(UiDrawing.getStringResource(195), line(1).text);
		// Resource 85 opens the editor filled with the last search text; the OK on "Den" makes the
		// room, which then lists with a limit of 20.
		fireRow(UiDrawing.getStringResource(85));
		assertEquals("den", c.getEditBox().getString());
		edit("Den");
		assertTrue(waitFor(() -> loaded()));
		assertEquals("Den", line(1).text);
		assertEquals("(0/20)", line(1).rightText);
		fireRow(UiDrawing.getStringResource(261));
		// Resource 261 leads to screen 35; key -7 goes back to the room list at once, so that
		// check needs no wait.
		assertTrue(waitFor(() -> AppCanvas.screen == 35 && !c.isProgressShown()));
		key(c, -7);
		assertEquals(55, AppCanvas.screen);
	}

	@Test
	public void a3_joinsTalksInAndLeavesARoom() throws Exception {
		// Entering a room is synchronous: screen 6, with the room in a new tab at index 3.
		fireRow("Den");
		assertEquals(6, AppCanvas.screen);
		assertEquals(3, c.tabs.selected);
		assertEquals("Den", c.tabs.getChat(3).title);
		// Request 705 from sol joins the room by name; a5 uses the same request to join group
		// chats.
		assertTrue(waitFor(() -> last(3).contains("You joined Den (1 here)")));
		sol.send(705, 1, "Den");
		assertTrue(waitFor(() -> last(3).contains("sol joined the room")));

		// FIRE in the chat opens the editor; rae's line reaches sol with the sender in field 2,
		// the room in field 4 and 2 in byte field 3.
		key(c, Canvas.FIRE);
		edit("hi all");
		Packet p = heard(sol, "hi all");
		assertEquals("rae", p.getStringField((short) 2));
		assertEquals("Den", p.getStringField((short) 4));
		assertEquals(2, p.getByteField((short) 3).intValue());
		// Fields as sent: 1 is 1, 3 is 2 (the room kind seen in rae's own line), 4 the room, 6 is
		// 1 and 8 the text. The tab shows it as "sol: ¤hello rae".
		sol.send(500, 1, (byte) 1, 3, (byte) 2, 4, "Den", 6, (short) 1, 8, "hello rae");
		assertTrue(waitFor(() -> last(3).endsWith("sol: \u00a4hello rae")));
		paint(c);

		key(c, -6);
		// Item 412 leaves the room: the tab closes, sol hears the leave line, and a 700 request
		// for Den then answers 1 in field 4, with sol alone in it.
		choose(c, 412);
		assertTrue(waitFor(() -> c.tabs.items.size() == 3));
		heard(sol, "rae left the room");
		assertEquals(1, sol.send(700, 1, "Den").getIntField((short) 4).intValue());
	}

	@Test
	public void a4_showsTheParticipantsAndActsOnOne() throws Exception {
		// a3 left the tabs showing, so two RIGHT presses are needed again to reach the room list.
		key(c, Canvas.RIGHT);
		key(c, Canvas.RIGHT);
		assertEquals(55, AppCanvas.screen);
		// from the room list the participants are only shown: fire closes them
		key(c, -6);
		choose(c, 319);
		assertTrue(waitFor(() -> c.popups.size() == 1 && !c.isProgressShown()));
		MenuList members = (MenuList) c.popups.lastElement();
		assertEquals(1, members.getItemCount());
		assertEquals("sol", members.getItemText(0));
		assertFalse(members.hasArrow(0));
		key(c, Canvas.FIRE);
		assertEquals(0, c.popups.size());

		// in the room, the owner and the others are marked, and each one has a menu
		fireRow("Den");
		assertTrue(waitFor(() -> last(3).contains("(2 here)")));
		key(c, -6);
		choose(c, 319);
		assertTrue(waitFor(() -> c.popups.size() == 1 && !c.isProgressShown()));
		members = (MenuList) c.popups.lastElement();
		assertEquals(2, members.getItemCount());
		// The popup does not fix the order of the members, so rae's index is looked up and 1 - rae
		// is sol's.
		int rae = members.getItemText(0).equals("rae") ? 0 : 1;
		assertEquals(72, members.getItemIcon(rae));
		assertEquals(74, members.getItemIcon(1 - rae));
		assertEquals(1, members.getItemExtra(rae));
		assertEquals(3, members.getItemExtra(1 - rae));
		assertTrue(members.hasArrow(1 - rae));
		paint(c);
		// Only sol's row has an arrow; FIRE on it opens a menu headed with sol, and item 15 opens
		// screen 57 with field 318 filled in.
		while (!"sol".equals(members.getItemText(members.selected))) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
		assertEquals("sol", ((MenuList) c.popups.lastElement()).getHeader());
		choose(c, 15);
		assertEquals(57, AppCanvas.screen);
		assertEquals("sol", c.fieldValue(318));
		key(c, -7);
		assertEquals(6, AppCanvas.screen);

		// The member list closed when item 15 was chosen, so it is opened again. Item 414 then
		// opens a private chat with sol as tab 4, of chat type 1.
		key(c, -6);
		choose(c, 319);
		assertTrue(waitFor(() -> c.popups.size() == 1 && !c.isProgressShown()));
		members = (MenuList) c.popups.lastElement();
		while (!"sol".equals(members.getItemText(members.selected))) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
		choose(c, 414);
		assertEquals(6, AppCanvas.screen);
		assertEquals(4, c.tabs.selected);
		ChatLines chat = c.tabs.getChat(4);
		assertEquals("sol", chat.getFieldValue());
		assertEquals(1, chat.getType());
	}

	@Test
	public void a5_startsAndJoinsGroupChatsByInvitation() throws Exception {
		// from the private chat with sol: a group chat, which sol is invited to and joins
		key(c, -6);
		// Item 413, chosen from sol's private chat, makes a group chat in tab 5; its name, read
		// from the tab, is what sol's invitation (804) carries in field 1.
		choose(c, 413);
		assertTrue(waitFor(() -> c.tabs.items.size() == 6 && !c.isProgressShown()));
		assertEquals(5, c.tabs.selected);
		String name = c.tabs.getChat(5).getIm1Handle();
		assertTrue(waitFor(() -> last(5).contains("You are in " + name)));
		Packet invitation = sol.await(804, 0);
		assertEquals(name, invitation.getStringField((short) 1));
		assertEquals("rae invites you", invitation.getStringField((short) 2));
		sol.send(705, 1, name);
		// The tab title counts the people who joined: rae and sol give 2, and tam's join below
		// gives 3.
		assertTrue(waitFor(() -> "2 participants".equals(c.tabs.getChat(5).title)));

		// rae invites tam too; what sol writes reaches her tab
		key(c, -6);
		// Item 148 asks for a name; from inside the group chat the invitation goes straight to
		// tam, with no confirmation.
		choose(c, 148);
		edit("tam");
		assertEquals(name, tam.await(804, 0).getStringField((short) 1));
		tam.send(705, 1, name);
		assertTrue(waitFor(() -> "3 participants".equals(c.tabs.getChat(5).title)));
		sol.send(500, 1, (byte) 1, 3, (byte) 3, 4, name, 6, (short) 1, 8, "all here");
		assertTrue(waitFor(() -> last(5).endsWith("sol: \u00a4all here")));
		key(c, Canvas.FIRE);
		edit("yes");
		// Byte field 3 is 3 for a group chat line, where the room line in a3 carried 2.
		assertEquals(3, heard(tam, "yes").getByteField((short) 3).intValue());

		// tam's own group chat asks rae first (dialog 28); yes joins it
		tam.send(751, 1, "rae", 2, "come in");
		assertTrue(waitFor(() -> c.getDialog() != null));
		assertEquals("tam invites you: come in", dialog());
		// Dismissing answers yes, which opens tam's chat as a seventh tab (index 6).
		dismiss(c);
		assertTrue(waitFor(() -> c.tabs.items.size() == 7));
		assertEquals(6, c.tabs.selected);
		assertTrue(waitFor(() -> last(6).contains("with tam")));
		key(c, -6);
		// Leaving a group chat tells the others "left the chat", where a room said "left the
		// room".
		choose(c, 412);
		assertTrue(waitFor(() -> c.tabs.items.size() == 6));
		heard(tam, "rae left the chat");

		// an invitation by name is confirmed first (800 mode 1, dialog 29), then sent
		key(c, -7);
		key(c, -6);
		choose(c, 148);
		edit("tam");
		assertTrue(waitFor(() -> c.getDialog() != null && !c.isProgressShown()));
		assertEquals("Send your invitation to tam?", dialog());
		dismiss(c);
		assertTrue(waitFor(() -> c.getDialog() != null));
		assertEquals("Your invitation was sent to tam.", dialog());
		dismiss(c);
		assertEquals(10, AppCanvas.screen);
		assertEquals("rae", tam.await(412, 0).getStringField((short) 1));
	}
}
