/*
 * Tests the contact list of an emulated app against the gateway. The account's list is built in
 * setUp by a Peer session before the app's first login: a group, two users in it and a contact
 * with only a name and number. The static RosterList and the Peer of one other user are shared,
 * and NAME_ASCENDING runs a1 to a9 in order, each starting from the list, stores and login the
 * previous tests left. Many checks compare rows(), the list flattened to a string with groups in
 * brackets followed by their rows. The helpers select rows, open their menus, log in again and
 * count the records in stores 30 and 31.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MenuList;
import unnamed.Packet;
import unnamed.ProtocolMessage;
import unnamed.RosterList;

/**
 * The contact jobs on the gateway stand-in, socket mode: dana's list, made by dana over a
 * scripted client before her first login on the phone; bob, anna, erin and frank are other users.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
	static AppCanvas c;
	static RosterList list;
	static Peer bob;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		list = c.contactView;
		Peer.signIn("anna").close();
		bob = Peer.signIn("bob");
		Peer dana = Peer.signIn("dana");
		// The reply to 408 returns the new group's id in field 1, which is passed in field 2 to
		// put both users in that group.
		int work = dana.send(408, 2, "Work").getIntField((short) 1);
		dana.send(405, 12, "bob", 2, work);
		dana.send(405, 12, "anna", 2, work);
		// This contact has a name in field 3 and a number in field 8 but no field 12, and it is
		// listed outside the group.
		dana.send(405, 3, "Pizza", 8, "+15550199");
		dana.close();
		// The other user answers the list owner's request after her session has closed.
		bob.send(413, 1, "dana");
	}

	static String rows() {
		return contactRows(c);
	}

	static ProtocolMessage selected() {
		return list.getItem(list.getSelected());
	}

	/** Moves down the list to the row named name. */
	static void select(String name) {
		// At most getCount + 1 presses, so a missing name ends in the assertion instead of looping
		// forever; group rows (kind 0) match by groupName, others by label.
		for (int i = 0; i <= list.getCount() && !name.equals(selected().kind == 0 ? selected().groupName : selected().label); i++) {
			key(c, Canvas.DOWN);
		}
		assertEquals(name, selected().kind == 0 ? selected().groupName : selected().label);
	}

	static void menu(String row, int item) {
		select(row);
		key(c, -6);
		choose(c, item);
	}

	static void login() throws Exception {
		paint(c);
		type(c, 318, "dana");
		type(c, 225, "pw");
		fire(c, 175);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown()));
		// the list's download may go on after the login form closes
		assertTrue(idle(c));
	}

	static void relogin() throws Exception {
		key(c, -6);
		choose(c, 345);
		assertTrue(waitFor(() -> AppCanvas.screen == 15 && !c.isProgressShown()));
		login();
	}

	/** Presses the form's button captioned by string id (a field may have the same caption). */
	static void button(int id) {
		for (int i = 0; i < c.form.getItemCount(); i++) {
			// Only items of type 5 count, so a field with the same caption is skipped; if several
			// buttons match, the last one stays selected.
			if (c.form.getItemType(i) == 5 && UiDrawing.getStringResource(id).equals(c.form.getItemKey(i))) {
				c.form.selectItem(i);
			}
		}
		key(c, Canvas.FIRE);
	}

	/** Chooses the item with this text from the popup menu (the groups). */
	static void chooseText(String text) {
		MenuList menu = (MenuList) c.popups.lastElement();
		// At most getItemCount presses, so an absent text fails the assertion instead of spinning.
		for (int i = 0; i < menu.getItemCount() && !text.equals(menu.getItemText(menu.selected)); i++) {
			key(c, Canvas.DOWN);
		}
		assertEquals(text, menu.getItemText(menu.selected));
		key(c, Canvas.FIRE);
	}

	static int records(String store) throws Exception {
		// With createIfNecessary false, a missing store throws RecordStoreNotFoundException rather
		// than counting as zero records.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	/** Opens the group list of form 57 or 52, moves to option n, closes it. */
	static void chooseGroup(int n) {
		for (int i = 0; i < c.form.getItemCount(); i++) {
			// Focuses the item of type 12; FIRE opens it, n DOWN presses reach option n and FIRE
			// takes it.
			if (c.form.getItemType(i) == 12) {
				c.form.selectItem(i);
			}
		}
		key(c, Canvas.FIRE);
		for (int i = 0; i < n; i++) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
	}

	/** Waits for a 404 to the peer that shows dana's presence p. */
	static void awaitPresence(Peer p, int presence) throws Exception {
		Packet q;
		do {
			// Earlier 404s that carry another presence are read and dropped.
			q = p.await(404, 0);
		} while (q.getByteField((short) 2).byteValue() != presence);
	}

	@Test
	public void a1_firstLoginDownloadsTheListAndStoresIt() throws Exception {
		connect(c, false);
		fire(c, 175);
		login();
		assertEquals("Pizza [Work] bob* anna", rows());
		assertEquals(8, list.getItem(0).kind);
		assertEquals(6, list.getItem(1).kind);
		assertEquals(7, list.getItem(2).kind);
		assertEquals(1, list.countChildren(4, list.getItem(4).groupId, list.getItem(4).childCount));
		// The download leaves three records in store 31 and one in store 30, matching the three
		// contacts and one group, and the sync setting 1 reads "5".
		assertEquals(3, records("31"));
		assertEquals(1, records("30"));
		assertEquals("5", AppCanvas.getSyncSetting(1));
		paint(c);
	}

	@Test
	public void a2_unchangedListLoadsFromTheStoresOrDownloadsWhenTheyFail() throws Exception {
		// a mark only the stored copy has
		ProtocolMessage pizza = list.getItem(3);
		// Only the stored record is renamed, so the name seen after the next login shows where the
		// list came from.
		pizza.setField(4, "Pizzeria");
		RosterList.updateRecord(pizza);
		relogin();
		// The stored name shows, so the unchanged list was loaded from the stores; once store 31
		// is deleted, the list is downloaded and its three records are stored again.
		assertEquals("Pizzeria [Work] bob* anna", rows());
		RecordStore.deleteRecordStore("31");
		relogin();
		assertEquals("Pizza [Work] bob* anna", rows());
		assertEquals(3, records("31"));
	}

	@Test
	public void a3_navigatesCollapsesScrollsTextAndFetchesAvatars() throws Exception {
		list.selectFirst();
		// UP from the first row wraps to the last contact and DOWN wraps back to 0; the game keys
		// jump to the last row, the first row, lastIndex and firstVisible.
		key(c, Canvas.UP);
		assertEquals("anna", selected().label);
		key(c, Canvas.DOWN);
		assertEquals(0, list.getSelected());
		key(c, Canvas.GAME_C);
		assertEquals("anna", selected().label);
		key(c, Canvas.GAME_A);
		assertEquals(0, list.getSelected());
		key(c, Canvas.GAME_D);
		assertEquals(RosterList.lastIndex, list.getSelected());
		key(c, Canvas.GAME_B);
		assertEquals(RosterList.firstVisible, list.getSelected());

		list.selectFirst();
		select("Work");
		key(c, Canvas.FIRE);
		// FIRE on the group row collapses it, hiding rows 5 and 6, so DOWN from it wraps to row 0.
		assertTrue(list.getItem(5).hidden == 1 && list.getItem(6).hidden == 1);
		key(c, Canvas.DOWN);
		assertEquals(0, list.getSelected());
		select("Work");
		key(c, Canvas.FIRE);
		key(c, Canvas.DOWN);
		assertEquals("bob", selected().label);

		String avatar = "http://127.0.0.1:" + httpPort + "/avatar/bob";
		bob.send(601, 1, "Out for lunch, back at two, call me on the phone if it is urgent");
		gateway.admin("avatar bob");
		// The wait needs both the avatar URL and the long status text on the selected row.
		assertTrue(waitFor(() -> avatar.equals(selected().avatar) && selected().statusText != null));
		// With avatars off, the status line still scrolls, but no picture is cached after half a
		// second; turning them on fills the cache.
		c.settings.avatarsEnabled = false;
		key(c, Canvas.UP);
		key(c, Canvas.DOWN);
		// headless, the test paints what the scrolling asks for (the text line only)
		Graphics g = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics();
		assertTrue(waitFor(() -> {
			onEventThread(c, () -> c.paint(g));
			// Keeps painting on the event thread until the status line's textOffset moves past 0.
			return RosterList.textOffset > 0;
		}));
		paint(c);
		Thread.sleep(500);
		assertEquals(0, AppCanvas.readCache(avatar).length);
		c.settings.avatarsEnabled = true;
		paint(c);
		assertTrue(waitFor(() -> AppCanvas.readCache(avatar).length > 0));
	}

	@Test
	public void a4_presenceOfOthersUpdatesTheList() throws Exception {
		bob.send(600, 1, (byte) 3);
		// Presence byte 3 from the peer shows on its row.
		assertTrue(waitFor(() -> list.getItem(list.indexOfContactName("bob")).presence == 3));
		bob.close();
		// Going offline moves the contact below the others in its group, and signing in again
		// moves it back.
		assertTrue(waitFor(() -> rows().equals("Pizza [Work] anna bob")));
		bob = Peer.signIn("bob");
		assertTrue(waitFor(() -> rows().equals("Pizza [Work] bob* anna")));
	}

	@Test
	public void a5_addsContactsAndGroups() throws Exception {
		Peer.signIn("carol").close();
		list.selectFirst();
		// Item 386 on a group row opens the add form; an unknown name brings up the error dialog
		// and keeps the form, screen 57, open.
		menu("Work", 386);
		type(c, 318, "nobody");
		fire(c, 6);
		assertTrue(waitFor(() -> c.getDialog() != null && !c.isProgressShown()));
		assertEquals("There is no user nobody.", c.getDialog().getLine(0));
		dismiss(c);
		assertEquals(57, AppCanvas.screen);
		type(c, 318, "carol");
		// Option 2 of the group chooser places the new contact in Work, as the rows show.
		chooseGroup(2);
		fire(c, 6);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown() && rows().equals("Pizza [Work] bob* anna carol")));

		key(c, -6);
		choose(c, 387);
		type(c, 189, "+15550123");
		type(c, 204, "Mum");
		// Option 1 asks for a new group's name in the editor, and the form (screen 52) comes back
		// once the group exists.
		chooseGroup(1);
		TextBox box = c.getEditBox();
		box.setString("Family");
		c.commandAction(c.okCommand, box);
		assertTrue(waitFor(() -> !c.isProgressShown()));
		assertEquals(52, AppCanvas.screen);
		fire(c, 6);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown() && rows().equals("Pizza [Family] Mum [Work] bob* anna carol")));

		key(c, -6);
		choose(c, 83);
		type(c, 206, "Old");
		// Item 83 with field 206 and button 82 adds a group with no rows under it.
		fire(c, 82);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown() && rows().equals("Pizza [Family] Mum [Old] [Work] bob* anna carol")));
	}

	@Test
	public void a6_editsMovesAndRemovesContactsAndGroupsLastingOverLogins() throws Exception {
		list.selectFirst();
		menu("Mum", 380);
		assertEquals("+15550123", c.fieldValue(189));
		type(c, 98, "Mother");
		fire(c, 314);
		assertTrue(waitFor(() -> rows().equals("Pizza [Family] Mother [Old] [Work] bob* anna carol")));
		// Item 381 moves a contact, and chooseText picks the target group by its text.
		menu("carol", 381);
		chooseText("Family");
		assertTrue(waitFor(() -> rows().equals("Pizza [Family] carol Mother [Old] [Work] bob* anna")));
		// Item 382 removes the contact from the list.
		menu("anna", 382);
		assertTrue(waitFor(() -> rows().equals("Pizza [Family] carol Mother [Old] [Work] bob*")));
		menu("Work", 384);
		assertEquals("Work", c.fieldValue(260));
		// Field 260 holds the group name, and the button with the same caption saves it, which is
		// why button matches by item type.
		type(c, 260, "Office");
		button(260);
		assertTrue(waitFor(() -> rows().equals("Pizza [Family] carol Mother [Office] bob* [Old]")));
		menu("Old", 385);
		assertTrue(waitFor(() -> rows().equals("Pizza [Family] carol Mother [Office] bob*")));
		menu("Family", 385);
		// Removing a group that still has contacts leaves them at the top level, sorted with the
		// others.
		assertTrue(waitFor(() -> rows().equals("carol Mother Pizza [Office] bob*")));
		assertEquals(10, AppCanvas.screen);
		// the removed groups' records go too
		assertEquals(1, records("30"));
		// the list version changed: the stored copy (marked) is downloaded again
		ProtocolMessage pizza = list.getItem(list.indexOfContactName("Pizza"));
		pizza.setField(4, "Pizzeria");
		RosterList.updateRecord(pizza);
		// The first login downloads, because the version changed, and drops the stored rename; the
		// second must show the same list from the stores, four contacts and one group.
		relogin();
		assertEquals("carol Mother Pizza [Office] bob*", rows());
		relogin();
		assertEquals("carol Mother Pizza [Office] bob*", rows());
		assertEquals(4, records("31"));
		assertEquals(1, records("30"));
	}

	@Test
	public void a7_answersContactRequestsAndBlocks() throws Exception {
		Peer erin = Peer.signIn("erin");
		erin.send(405, 12, "dana");
		assertTrue(waitFor(() -> c.invitations.size() == 1));
		paint(c);
		// A request from someone not in the list adds one add row.
		assertEquals(1, AppCanvas.addRowCount);
		list.selectFirst();
		key(c, Canvas.DOWN);
		key(c, Canvas.FIRE);
		// The row below the first opens the request on screen 8; button 21 accepts it into the
		// chosen group, and 245 further down declines it.
		assertEquals(8, AppCanvas.screen);
		fire(c, 21);
		chooseText("Office");
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && c.invitations.size() == 0));
		// After accepting, the requester's peer receives presence 1 for this account.
		awaitPresence(erin, 1);
		assertEquals("carol Mother Pizza [Office] bob* erin*", rows());

		Peer frank = Peer.signIn("frank");
		frank.send(405, 12, "dana");
		assertTrue(waitFor(() -> c.invitations.size() == 1));
		list.selectFirst();
		key(c, Canvas.DOWN);
		key(c, Canvas.FIRE);
		fire(c, 245);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && c.invitations.size() == 0));

		list.selectFirst();
		// Item 288 makes the peer see presence 99, and item 383 brings presence 1 back, while the
		// row stays in the list.
		menu("erin", 288);
		awaitPresence(erin, 99);
		list.selectFirst();
		menu("erin", 383);
		awaitPresence(erin, 1);
		assertEquals("carol Mother Pizza [Office] bob* erin*", rows());
	}

	@Test
	public void a8_lastContactShowsInFullAboveTheTickerAndNews() throws Exception {
		// the stand-in sends a ticker and news at login: the screen's last two lines
		assertTrue(AppCanvas.tickerText != null && AppCanvas.newsTitle != null);
		// Top of the last two screen lines, each fontHeight + 2 high.
		int linesTop = AppCanvas.screenHeight - 2 * (AppCanvas.fontHeight + 2);
		int fill = UiDrawing.getIntResource(87);
		key(c, Canvas.GAME_C);
		assertEquals("erin", selected().label);
		// the selected row, its status line included, ends above them
		assertTrue(waitFor(() -> {
			Image shot = paint(c);
			int n = 0, end = 0;
			for (int y = 0; y < AppCanvas.screenHeight; y++) {
				// Counts pixels of fill colour 87 in column 3; the selected row's fill must cover
				// selectedHeight - 1 of them and end above linesTop.
				if (pixel(shot, 3, y) == fill) {
					n++;
					end = y;
				}
			}
			return n == RosterList.selectedHeight - 1 && end < linesTop;
		}));
	}

	@Test
	public void a9_presenceAboveAContactMovedToTheBottomKeepsEveryRow() throws Exception {
		// the move selects carol, who sorts last, and puts her at the view's top
		list.selectFirst();
		menu("carol", 381);
		chooseText("Office");
		assertTrue(waitFor(() -> rows().equals("Mother Pizza [Office] bob* erin* carol")));
		// After the move, the selected row, now last, is the first visible one.
		assertEquals(list.getSelected(), RosterList.firstVisible);
		// bob's 404 takes his row out and sorts it in again, above carol
		bob.close();
		// The peer's row is sorted in again above the selected row, and both the selection and the
		// view's top must stay on that row.
		assertTrue(waitFor(() -> rows().equals("Mother Pizza [Office] erin* bob carol")));
		assertEquals("carol", selected().label);
		assertEquals(list.getSelected(), RosterList.firstVisible);
	}
}
