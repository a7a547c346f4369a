/*
 * Tests how gateway admin commands reach a signed-in client: notices, the login message, ticker
 * and news, links, questions, themes and commands. The tests run in name order and share one
 * canvas and the static AppCanvas fields, so each test starts from whatever the previous one left,
 * such as the notice seconds or the theme. Each test sends a gateway admin command and polls with
 * waitFor. It uses shows instead when the expected change only happens while the screen is being
 * painted.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Record;

/** What the gateway pushes to the main screen: notices, the login's message, ticker and news, theme, commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticesTest {
	/**
	 * Created once in setUp and never restarted, so every test acts on the same client and
	 * session.
	 */
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		signIn(c, "noor", false);
	}

	/** Waits for the condition while the screen is painted, as the display does. */
	static boolean shows(Condition cond) throws Exception {
		// Painting on every poll lets state that only moves on as the screen is drawn, such as a
		// notice's timer, change while waiting. A plain waitFor would never paint.
		return waitFor(() -> {
			paint(c);
			return cond.holds();
		});
	}

	static Record first() {
		// Returns null when the queue is empty, so a check like first() != alert also passes once
		// every notice is gone.
		return AppCanvas.notices.size() > 0 ? (Record) AppCanvas.notices.elementAt(0) : null;
	}

	@Test
	public void b1_noticesShowForTheirSecondsAndOneIsAnswered() throws Exception {
		// the new account's alerts and notice show one after the other, a second each
		AppCanvas.noticeSeconds = 1;
		// noticeSeconds was just set to 1, so each queued notice gives way after about a second.
		// The next wait compares record identity rather than text, so it ends when the first alert
		// is replaced or the queue empties.
		assertTrue(waitFor(() -> first() != null));
		Record alert = first();
		assertTrue(shows(() -> first() != alert));
		gateway.admin("notice noor Quiz|Open the quiz?|http://127.0.0.1:" + httpPort + "/pages/welcome.html");
		assertTrue(shows(() -> first() != null && "Quiz".equals(first().name) && AppCanvas.noticeTimerActive));
		// Raised before the keys so the Quiz notice cannot time out while its reply is being
		// chosen. The value stays at 60 for the later tests.
		AppCanvas.noticeSeconds = 60;
		key(c, -6);
		choose(c, "Quiz");
		choose(c, 1);
		// the reply removes it; the gateway opens the notice's page
		assertTrue(waitFor(() -> first() == null && AppCanvas.screen == 48));
		// Answering the notice must not leave any popup behind on the page screen.
		assertTrue(c.popups.isEmpty());
		key(c, -7);
		assertTrue(waitFor(() -> AppCanvas.screen == 10));
	}

	@Test
	public void b2_loginMessageAsPopupThenInInbox() throws Exception {
		// A leading 1 makes the message appear as a popup on the next login. The motd 0 below gets
		// no popup, and the message is read through menu item 442 instead.
		gateway.admin("motd 1 Maintenance tonight");
		relogin(c, "noor");
		assertTrue(shows(() -> c.getDialog() != null && AppCanvas.popupPending));
		assertEquals("Maintenance tonight", c.getDialog().getLine(0));
		// the gateway client closes it after 5 s
		assertTrue(waitFor(() -> c.getDialog() == null && !AppCanvas.popupPending));
		gateway.admin("motd 0 Read me");
		relogin(c, "noor");
		assertNull(c.getDialog());
		key(c, -6);
		choose(c, 442);
		assertEquals("Read me", c.getDialog().getLine(0));
		dismiss(c);
		// Dismissing the dialog clears inboxMessage, so the message is shown only once.
		assertNull(AppCanvas.inboxMessage);
	}

	@Test
	public void b3_tickerNewsLinksAndQuestions() throws Exception {
		gateway.admin("ticker 3 online");
		gateway.admin("news Rooms|Two new rooms");
		assertTrue(waitFor(() -> "3 online".equals(AppCanvas.tickerText) && "Two new rooms".equals(AppCanvas.newsText)));
		// Notices are removed before the shot so the bottom lines hold the ticker and news.
		AppCanvas.notices.removeAllElements();
		Image shot = paint(c);
		int[] rgb = new int[1];
		// the ticker's line at the bottom, the news line above it
		int line = AppCanvas.fontHeight + 2;
		// Reads the bottom-right pixel, then the one a text line higher (font height plus 2). Both
		// must have colour resource 63; the mask drops the alpha byte that getRGB returns.
		shot.getRGB(rgb, 0, 1, AppCanvas.screenWidth - 1, AppCanvas.screenHeight - 1, 1, 1);
		assertEquals(UiDrawing.getIntResource(63), rgb[0] & 0xFFFFFF);
		shot.getRGB(rgb, 0, 1, AppCanvas.screenWidth - 1, AppCanvas.screenHeight - line - 1, 1, 1);
		assertEquals(UiDrawing.getIntResource(63), rgb[0] & 0xFFFFFF);
		String page = "http://127.0.0.1:" + httpPort + "/pages/welcome.html";
		gateway.admin("link noor Have a look|" + page);
		assertTrue(waitFor(() -> c.getDialog() != null));
		dismiss(c);
		// Dismissing the link dialog opens the browser, screen 48, with the pushed address as its
		// page request.
		assertTrue(waitFor(() -> AppCanvas.screen == 48 && page.equals(c.pageRequest)));
		key(c, -7);
		gateway.admin("ask noor Keep backups?");
		assertTrue(waitFor(() -> AppCanvas.screen == 53));
		fire(c, 33);
		fire(c, 1);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void b4_themeIsSavedAppliedAndRestored() throws Exception {
		gateway.admin("theme themes/night.pkt");
		// The night theme sets field 1 of the theme to 2 and colour resource 123 to 0xFFFFFF minus
		// 0xF4F6F9, which is 0x0B0906.
		assertTrue(waitFor(() -> AppCanvas.theme.getIntField((short) 1).intValue() == 2));
		assertEquals(0xFFFFFF - 0xF4F6F9, UiDrawing.getIntResource(123));
		// the next start reads the saved one
		assertEquals(2, AppCanvas.loadTheme(!AppCanvas.hasTheme()).getIntField((short) 1).intValue());
		// Command 2 brings back theme 1 with 0xF4F6F9. Command 5, sent after the key press,
		// applies theme 2 again and leaves no popup and the screen at 10.
		gateway.admin("cmd noor 2");
		assertTrue(waitFor(() -> AppCanvas.theme.getIntField((short) 1).intValue() == 1));
		assertEquals(0xF4F6F9, UiDrawing.getIntResource(123));
		key(c, -6);
		gateway.admin("cmd noor 5");
		assertTrue(waitFor(() -> AppCanvas.theme.getIntField((short) 1).intValue() == 2));
		assertTrue(c.popups.isEmpty());
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void b5_languageCommandLogsOutWithANotice() throws Exception {
		// Command 4 must end on screen 15 with no progress shown and the language at en-US. The
		// first notice must hold string resource 174, and its timer must be running.
		gateway.admin("cmd noor 4");
		assertTrue(waitFor(() -> AppCanvas.screen == 15 && !c.isProgressShown()));
		assertEquals("en-US", AppCanvas.language);
		assertEquals(UiDrawing.getStringResource(174), first().text);
		assertTrue(shows(() -> AppCanvas.noticeTimerActive));
	}
}
