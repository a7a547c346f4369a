/*
 * Drives one emulated app, signed in once in setUp next to a second account run through Peer, over
 * its own presence and status message, profile, settings, main menu, info screens and language
 * list. The static c and ben are shared by all tests, and NAME_ASCENDING runs a1 to a8 in name
 * order, so each test starts from the screens and server state the one before it left. For
 * example, a4 reads back the phone number that a2 saved.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ItemListScreen;
import unnamed.MenuList;
import unnamed.TextPopup;

/** The own status, profile, settings, main menu, info screens and language, signed in over the socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountSettingsTest {
	/**
	 * Created once for the class, so settings, profile and language changes carry over from one
	 * test to the next.
	 */
	static AppCanvas c;
	/**
	 * A second account signed in over the socket outside the emulator; its await calls read the
	 * packets that the app's actions cause it to receive.
	 */
	static Peer ben;

	@BeforeClass
	public static void setUp() throws Exception {
		// Started before the app and the sign-ins, which both need it running.
		startGateway();
		c = start();
		signIn(c, "ana", false);
		ben = Peer.signIn("ben");
	}

	/**
	 * Puts the text into the app's current edit box and confirms it with the OK command, as typing
	 * and pressing OK would.
	 */
	static void typeInEditor(String text) throws Exception {
		TextBox box = c.getEditBox();
		box.setString(text);
		c.commandAction(c.okCommand, box);
		// the reply closes the editor again, also one opened after it
		assertTrue(idle(c));
	}

	@Test
	public void a1_presenceAndStatusMessageShowInTheHeaderAndToAWatcher() throws Exception {
		// ana lets ben see her (she adds him), and ben has her in his list
		c.gateway.sendContactUpdate(null, null, "ben", null, null, null, null, -1, false, null);
		ben.send(405, 12, "ana");
		key(c, -6);
		choose(c, 430);
		choose(c, 433);
		assertTrue(waitFor(() -> AppCanvas.presenceStatus == 4));
		// This user may cause more than one 404 to the peer, so packets are read and dropped until
		// field 2 carries presence 4; the empty body only discards the others.
		while (ben.await(404, 0).getByteField((short) 2).byteValue() != 4) {
			// an earlier 404 (ben was let see ana) comes first
		}
		key(c, -6);
		choose(c, 435);
		// The text carries spaces around it, yet both the peer's 421 and AppCanvas.statusMessage
		// read "At lunch", so the message is trimmed before it is sent and stored.
		typeInEditor(" At lunch ");
		assertEquals("At lunch", ben.await(421, 0).getStringField((short) 2));
		assertEquals("At lunch", AppCanvas.statusMessage);
		key(c, -6);
		choose(c, 435);
		// Opening item 435 again fills the editor with the message saved above.
		assertEquals("At lunch", c.getEditBox().getString());
		// An empty text is still sent: the peer gets a 421 with an empty field 2, and the stored
		// message becomes empty too.
		typeInEditor("");
		assertEquals("", ben.await(421, 0).getStringField((short) 2));
		assertEquals("", AppCanvas.statusMessage);
	}

	@Test
	public void a2_profileShowsBackAfterTheNextLogin() throws Exception {
		key(c, -6);
		choose(c, 436);
		assertEquals(9, AppCanvas.screen);
		assertEquals("ana", c.fieldValue(187));
		type(c, 98, "Ana K");
		type(c, 189, "+15550199");
		type(c, 199, "ana.im1");
		// Fire on 314 saves the form; the wait covers the round trip back to screen 10 with no
		// progress shown.
		fire(c, 314);
		assertTrue(waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown()));
		// After signing in again, userName and the reopened form must show the saved name, so the
		// profile outlives the session.
		relogin(c, "ana");
		assertEquals("Ana K", AppCanvas.userName);
		key(c, -6);
		choose(c, 436);
		assertEquals("Ana K", c.fieldValue(98));
		key(c, -7);
		key(c, -6);
		choose(c, 140);
		choose(c, 178);
		assertTrue(waitFor(() -> AppCanvas.screen == 18 && !c.isProgressShown()));
		String text = "";
		for (int i = 0; i < c.infoScreen.getItemCount(); i++) {
			// Keys are joined with newlines so the contains check can require the phone line to
			// follow the "Shown as" line directly.
			text += c.infoScreen.getItemKey(i) + "\n";
		}
		assertTrue(text, text.contains("Shown as: Ana K\nPhone: +15550199\n") && text.contains("IM1 ID: ana.im1"));
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void a3_settingsAreStoredAndFollowed() throws Exception {
		key(c, -6);
		choose(c, 437);
		assertEquals(17, AppCanvas.screen);
		// Field 191 opens a picker where "120x160" is chosen; field 192 and item 439 change a
		// second setting, and 45 saves and closes the screen.
		fire(c, 191);
		choose(c, "120x160");
		fire(c, 192);
		choose(c, 439);
		fire(c, 45);
		assertEquals(10, AppCanvas.screen);
		// The size choice is stored as int setting 8 = 1 and the other choice as setting 14 = 0,
		// and avatars end up disabled.
		assertEquals(1, AppCanvas.getIntSetting(8));
		assertEquals(0, AppCanvas.getIntSetting(14));
		assertFalse(c.settings.avatarsEnabled);
		// the camera asks for the chosen size
		key(c, -6);
		choose(c, 361);
		assertTrue(waitFor(() -> c.display.getCurrent() == c.cameraForm));
		c.commandAction(c.captureCommand, c.cameraForm);
		assertTrue(waitFor(() -> c.camera.status == 2 && c.display.getCurrent() == c));
		// The snapshot bytes are decoded back into an Image to check that the capture used the
		// chosen 120-pixel width.
		Image photo = Image.createImage(c.camera.snapshot, 0, c.camera.snapshot.length);
		assertEquals(120, photo.getWidth());
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void a4_mainMenuHasTheGatewaysItemsAndTheirPagesOpen() throws Exception {
		key(c, -6);
		// The menu opened by key -6 is the newest popup, so lastElement is that MenuList.
		MenuList menu = (MenuList) c.popups.lastElement();
		String items = "";
		for (int i = 0; i < menu.getItemCount(); i++) {
			// A bar follows each item, so the contains check proves the five items are next to
			// each other in this order.
			items += menu.getItemText(i) + "|";
		}
		assertTrue(items, items.contains("|Service directory|People search|Room directory|My pictures|Latest feed|"));
		choose(c, "People search");
		assertTrue(waitFor(() -> AppCanvas.screen == 48 && unnamed.PageView.history.size() == 1));
		// The request goes to the local HTTP port at /svc/2 with an sid parameter; the request
		// itself is the failure message.
		assertTrue(c.pageRequest, c.pageRequest.startsWith("http://127.0.0.1:" + httpPort + "/svc/2?sid="));
		key(c, -7);
		assertTrue(waitFor(() -> AppCanvas.screen == 10));
		// a form from the menu: verify the account with the mobile number of the profile
		key(c, -6);
		choose(c, 443);
		// The number saved in a2 is offered again here, which ties this test to a2.
		assertEquals("+15550199", c.fieldValue(189));
		fire(c, 80);
		assertTrue(waitFor(() -> AppCanvas.accountVerified && c.getDialog() != null));
		dismiss(c);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void a5_infoScreensAndAbout() throws Exception {
		// Each pair is a string id chosen under menu item 140 and the screen it must open; for
		// example, {85, 12} chooses 85 and waits for screen 12.
		int[][] infos = { { 261, 35 }, { 85, 12 }, { 244, 36 } };
		for (int i = 0; i < infos.length; i++) {
			// Copied to a local because the lambda below needs an effectively final value.
			int screen = infos[i][1];
			key(c, -6);
			choose(c, 140);
			choose(c, infos[i][0]);
			assertTrue(waitFor(() -> AppCanvas.screen == screen && !c.isProgressShown()));
			assertEquals(UiDrawing.getStringResource(infos[i][0]), c.infoScreen.title);
			// More than two items, so a reply that is empty or a single line fails.
			assertTrue(c.infoScreen.getItemCount() > 2);
			key(c, -7);
		}
		key(c, -6);
		choose(c, 140);
		choose(c, 441);
		assertEquals(1, AppCanvas.screen);
		// The about screen is a form whose first two keys are the version and build lines.
		assertEquals("Ver: 1.0", c.form.getItemKey(0));
		assertEquals("Build: 1.0.188", c.form.getItemKey(1));
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void a6_languageList() throws Exception {
		key(c, -6);
		choose(c, 440);
		MenuList menu = (MenuList) c.popups.lastElement();
		// Only one language is offered, and it is already the selected one.
		assertEquals(1, menu.getItemCount());
		assertEquals("en-US", menu.getItemText(menu.selected));
		key(c, Canvas.FIRE);
		assertEquals("en-US", AppCanvas.language);
		assertEquals(0, AppCanvas.languageIndex);
		// a language without a table keeps the strings
		assertEquals(-1, AppCanvas.findLanguage("xx-XX"));
		AppCanvas.applyLanguage("xx-XX");
		assertEquals("Status", UiDrawing.getStringResource(430));
	}

	@Test
	public void a7_settingsRoundTripAndPopupPaging() throws Exception {
		// restartUi does not clear stored settings, so 3 is read back; a key never written, such
		// as 99, reads as -1.
		AppCanvas.setIntSetting(8, 3);
		c.restartUi();
		assertEquals(3, AppCanvas.getIntSetting(8));
		assertEquals(-1, AppCanvas.getIntSetting(99));

		TextPopup text = new TextPopup(1, "t");
		String words = "";
		// 200 words give more lines than one page shows, which hidden > 0 confirms.
		for (int i = 0; i < 200; i++) {
			words += "word ";
		}
		text.addText(words);
		int hidden = text.lines.size() - TextPopup.linesPerPage;
		assertTrue(hidden > 0);
		int down = 0;
		// Each scroll moves one line and returns false at the end, so both counts must equal the
		// lines beyond the first page.
		while (text.scrollDown()) {
			down++;
		}
		assertEquals(hidden, down);
		assertFalse(text.scrollDown());
		int up = 0;
		while (text.scrollUp()) {
			up++;
		}
		assertEquals(hidden, up);

		MenuList menu = new MenuList(1, "m");
		// Three more items than fit in view, so moving the selection must scroll.
		int n = MenuList.visibleCount + 3;
		for (int i = 0; i < n; i++) {
			menu.addItem(-1, "item " + i, (byte) 1, null, i, false, null);
		}
		menu.reset();
		for (int i = 1; i < n; i++) {
			menu.selectNext();
			assertEquals(i, menu.selected);
		}
		// Past the last item the selection wraps to 0, and selectPrevious from 0 wraps back to n -
		// 1.
		menu.selectNext();
		assertEquals(0, menu.selected);
		menu.selectPrevious();
		assertEquals(n - 1, menu.selected);
		// The selection is back at 0, and two page downs must stop at the last item instead of
		// wrapping.
		menu.selectNext();
		menu.pageDown();
		menu.pageDown();
		assertEquals(n - 1, menu.selected);
	}

	@Test
	public void a8_emptyPopupInsertedMenuItemAndLongWordsInChinese() throws Exception {
		TextPopup empty = new TextPopup(1, "t");
		assertFalse(empty.scrollDown());
		// Painting a popup with no text into an off-screen image must not throw.
		empty.paint(Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics(), 0);

		MenuList menu = new MenuList(1, "m");
		menu.insertItem(-1, 0, "item", (byte) 1, "right", null, false, null, false);
		assertEquals("right", menu.getItemRight(0));

		// an info screen in zh-CN wraps a long number that has no space on its line
		AppCanvas.language = "zh-CN";
		// The language is static, so it is reset in finally; otherwise later code would run in
		// zh-CN.
		try {
			String number = "12345678901234567890123456789012345678901234567890";
			ItemListScreen info = new ItemListScreen("t", 35, number + " to call");
			String text = "";
			for (int i = 0; i < info.getItemCount(); i++) {
				text += info.getItemKey(i);
			}
			assertTrue(info.getItemCount() > 1);
			// Spaces are removed before the check, so the number counts as kept even if wrapping
			// put spaces between its pieces.
			assertTrue(text.replace(" ", "").contains(number));
		} finally {
			AppCanvas.language = "en-US";
		}
	}
}
