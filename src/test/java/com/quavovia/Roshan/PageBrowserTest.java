/*
 * Tests the page browser against one signed-in canvas, in name order. The a tests hand markup to
 * showPage through show and read back the layout, attributes, links, images, menus and form
 * requests. The b tests have the gateway open pages with serverOpens and drive them with keys and
 * the phone editor. Layout is read through reflection: runs turns each item in PageView.items that
 * holds a TextLabel into a Run with its colour, style, size and box, and run finds a run by its
 * opening text. PageView keeps its state in static fields, so each check reads whatever the last
 * page load left.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FilledRect;
import unnamed.Link;
import unnamed.MediaPlayerTask;
import unnamed.MenuList;
import unnamed.Packet;
import unnamed.PageView;
import unnamed.TextLabel;

/**
 * The page browser (screen 48) with the gateway stand-in's pages (stubs/gateway/data/pages), as a
 * signed-in user runs it; first the layout and form rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageBrowserTest {
	static AppCanvas c;
	/**
	 * The gateway's HTTP root. Every expected URL is built from it.
	 */
	static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		startGateway();
		c = start();
		base = "http://127.0.0.1:" + httpPort;
		// serverOpens addresses its open command to surfer, so this name must match.
		signIn(c, "surfer", false);
	}

	// ---- the rules ----

	@Test
	public void a1_laysOutStylesColoursBandsCentringAndWrapping() throws Exception {
		// Each tag and each text sits on its own line. The asserts then check bold style, red text
		// that wraps, a full-width band behind white text, centring, entity decoding, a span that
		// stays inline, a large font and the body colour.
		show("<html>\n<head>\n<title>\nRules\n</title>\n</head>\n<body bgcolor=\"#ffffe0\">\n<b>\nBold\n</b>\n<br>\n"
				+ "<p style=\"color:red\">\none two three four five six seven eight nine ten eleven twelve\n</p>\n"
				+ "<div style=\"color:white;background-color:#000080\">\nBand\n</div>\n<br>\n<center>\nMid\n</center>\n<br>\n"
				+ "<span style=\"color:green\">\nGreen\n</span>\na &amp; b &lt;c&gt;\n<br>\n<big>\nBig\n</big>\n<br>\n");
		assertEquals("Rules", PageView.title);
		assertEquals(Font.STYLE_BOLD, run("Bold").style);
		List<Run> red = new ArrayList<Run>();
		for (Run r : runs()) {
			if (r.color == 0xff0000) {
				red.add(r);
				// Each red run must end within 4 plus the content width. The paragraph is long
				// enough to wrap, so a second red run sits lower than the first.
				assertTrue(r.right <= 4 + PageView.contentWidth);
			}
		}
		assertTrue(red.size() >= 2);
		assertTrue(red.get(1).top > red.get(0).top);
		assertEquals(0xffffff, run("Band").color);
		// The div's background is drawn as the first decoration and spans the whole screen width,
		// not just the content width.
		FilledRect band = (FilledRect) PageView.decorations.elementAt(0);
		assertEquals(0x000080, band.color);
		assertEquals(AppCanvas.screenWidth, band.right - band.left);
		assertTrue(run("Mid").left > 4);
		assertEquals(0x00ff00, run("Green").color);
		assertEquals(0, run("a & b <c>").color);
		// The green span and the text after it share a top, so closing a span does not break the
		// line.
		assertEquals(run("Green").top, run("a & b <c>").top);
		assertEquals(Font.SIZE_LARGE, run("Big").size);
		// backgroundColor is a private field, so it is read through get.
		assertEquals(0xffffe0, get(c.pageView, "backgroundColor"));
	}

	@Test
	public void a2_readsAttributesLinksMediaImagesAndMenus() throws Exception {
		assertEquals("[input, type=\"text\", alt=\"two words\", checked]",
				PageView.parseAttributes("<input type= \"text\" alt=\"two words\" checked/>").toString());
		show("<body background=\"back.png\">\n<a href=\"next.html\">\nNext\n</a>\n<a href=\"tune.mid\">\nTune\n</a>\n<br>\n"
				+ "<img src=\"pic.png\" width=\"10\" height=\"10\">\n<menu type=\"options\" title=\"Go\" label=\"Pages\">\n"
				+ "<menuitem label=\"One\" href=\"one.html\">\n<menuitem>\n<menuitem label=\"Two\" href=\"two.html\">\n</menu>\n<br>\n");
		// Relative hrefs resolve against the page's own address, so next.html becomes base plus
		// /pages/next.html.
		assertEquals(base + "/pages/next.html", ((Link) PageView.links.elementAt(0)).url);
		MediaPlayerTask tune = ((Link) PageView.links.elementAt(1)).player;
		assertEquals(base + "/pages/tune.mid", tune.url);
		assertEquals(2, tune.mediaType);
		Packet back = (Packet) PageView.images.elementAt(0);
		Packet pic = (Packet) PageView.images.elementAt(1);
		assertEquals("back.png", back.getStringField((short) 1));
		// Field 2 of an image entry is the index of the item it fills. The body background has
		// none, so it holds -1, while pic.png points at an item of kind 5.
		assertEquals(-1, back.getIntField((short) 2).intValue());
		assertEquals("pic.png", pic.getStringField((short) 1));
		assertEquals(5, get(PageView.items.elementAt(pic.getIntField((short) 2).intValue()), "kind"));
		MenuList menu = (MenuList) PageView.menus.elementAt(0);
		assertEquals("Pages", menu.subtitle);
		assertEquals("Go", menu.getHeader());
		assertEquals(2, menu.getItemCount());
		// The empty menuitem becomes a divider under the first item rather than an item, so the
		// menu counts 2 items and the second item's detail is its href.
		assertTrue(menu.isItemDivided(0));
		assertEquals("two.html", menu.getItemDetail(1));
		// the two pictures are asked for one after the other; the next page waits until both came
		assertTrue(waitFor(() -> AppCanvas.imageIndex > AppCanvas.imageCount));
	}

	@Test
	public void a3_buildsFormRequests() throws Exception {
		show("<form method=\"get\" action=\"echo\">\n<input type=\"hidden\" name=\"h\" value=\"x y\">\n"
				+ "<input type=\"text\" name=\"empty\" value=\"\">\n<input type=\"text\" name=\"t\" value=\"a b\">\n"
				+ "<input type=\"checkbox\" name=\"off\">\n<br>\n<input type=\"submit\" name=\"go\" value=\"Get\">\n</form>\n"
				+ "<form method=\"POST\" action=\"echo\">\n<input type=\"checkbox\" name=\"on\" checked>\n<br>\n"
				+ "<input type=\"submit\" value=\"Post\">\n</form>\n<br>\n");
		PageView.selectedIndex = 3;
		// GET puts the fields in the URL and sends no body. h and t are percent-encoded with %20,
		// the empty text field and the unchecked box are left out, and the pressed submit adds its
		// own name and value.
		assertArrayEquals(new String[] { "1", base + "/pages/echo?h=x%20y&t=a%20b&go=Get", null }, c.pageView.activateSelected());
		PageView.selectedIndex = 5;
		// POST keeps the URL bare and puts the fields in the third element. A checked box with no
		// value sends on.
		assertArrayEquals(new String[] { "1", base + "/pages/echo", "on=on" }, c.pageView.activateSelected());
	}

	@Test
	public void a4_stretchesTheBackgroundPictureOverTheFrame() throws Exception {
		// The picture comes in later, so each poll repaints into an off-screen image. The poll
		// ends once the pixel just inside the content's top-left corner has more blue than red.
		show("<body background=\"" + base + "/data/backdrop.png\" stretched>\n<br>\nOn the backdrop\n<br>\n");
		Image page = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
		assertTrue(waitFor(() -> {
			// Painted through onEventThread, the same way show runs showPage.
			onEventThread(c, () -> c.pageView.paint(page.getGraphics(), false));
			int corner = pixel(page, 4, AppCanvas.headerHeight + 4);
			return (corner & 0xff) > (corner >> 16 & 0xff);
		}));
	}

	// ---- the jobs ----

	@Test
	public void b1_opensAServicePageFromTheMenu() throws Exception {
		key(c, -6);
		MenuList menu = (MenuList) c.popups.lastElement();
		// This loop has no bound, so the menu must contain the ACTION_SERVICES item or the test
		// hangs.
		while (menu.getItemExtra(menu.selected) != AppCanvas.ACTION_SERVICES) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> AppCanvas.screen == 48 && "My pictures".equals(PageView.title) && !c.pageView.loading));
		assertEquals(Font.STYLE_BOLD, run("My pictures").style);
		Image shot = paint(c);
		// The title colour is resource 64, masked to RGB. Finding it anywhere along the header's
		// middle row shows the title was drawn there.
		int titleColour = UiDrawing.getIntResource(64) & 0xffffff;
		boolean titleShown = false;
		for (int x = 0; x < AppCanvas.screenWidth; x++) {
			titleShown |= pixel(shot, x, AppCanvas.headerHeight / 2) == titleColour;
		}
		assertTrue(titleShown);
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void b2_followsALinkAndGoesBack() throws Exception {
		// The selected link on browser.html leads to the form page, so FIRE follows it.
		serverOpens("browser.html", "Page browser");
		assertEquals(0xff0000, run("This red paragraph is").color);
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> "A form".equals(PageView.title) && !c.pageView.loading));
		// Each page load pushes onto the history and each -7 pops it: the count goes from 2 to 1,
		// and one more press leaves the browser for screen 10.
		assertEquals(2, PageView.history.size());
		key(c, -7);
		assertTrue(waitFor(() -> "Page browser".equals(PageView.title) && !c.pageView.loading));
		assertEquals(1, PageView.history.size());
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
		// A page the gateway lacks ends in a dialog whose first line starts string resource 371.
		// Dismissing it returns to screen 10 instead of the browser.
		serverOpens("missing.html", null);
		assertTrue(waitFor(() -> c.getDialog() != null && !c.pageView.loading));
		assertTrue(UiDrawing.getStringResource(371).startsWith(c.getDialog().getLine(0)));
		dismiss(c);
		assertEquals(10, AppCanvas.screen);
	}

	@Test
	public void b3_submitsAFormByGetAndByPost() throws Exception {
		serverOpens("browser-form.html", "A form");
		// The name contains &, = and +, and the echo page must show it unchanged, so the request
		// has to encode all three.
		edit("Ann & Lee=1+1");
		select(1);
		edit("pw");
		select(2);
		// FIRE toggles field 2. On field 3 it opens a menu, where DOWN and FIRE pick the second
		// choice and close it again.
		key(c, Canvas.FIRE);
		select(3);
		key(c, Canvas.FIRE);
		assertTrue(AppCanvas.menuOpen);
		key(c, Canvas.DOWN);
		key(c, Canvas.FIRE);
		assertFalse(AppCanvas.menuOpen);
		select(4);
		edit("hi there");
		select(5);
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> "What the form sent".equals(PageView.title) && !c.pageView.loading));
		// The echo page lists each field it received as name = value, and run fails on any line
		// that is missing.
		for (String sent : new String[] { "from = browser", "name = Ann & Lee=1+1", "secret = pw", "news = on", "colour = blue",
				"note = hi there", "send = Get" }) {
			run(sent);
		}
		// a page down on a page without links keeps nothing selected
		key(c, Canvas.RIGHT);
		assertEquals(-1, PageView.selectedIndex);
		paint(c);
		key(c, -7);
		assertTrue(waitFor(() -> "A form".equals(PageView.title) && !c.pageView.loading));
		// Field 7 is the second form's submit, so its reply shows city and send = Post.
		select(7);
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> "What the form sent".equals(PageView.title) && !c.pageView.loading));
		run("city = Sari");
		run("send = Post");
		key(c, -7);
		key(c, -7);
	}

	@Test
	public void b4_showsPicturesOneByOneAndScrollsTheWideOne() throws Exception {
		serverOpens("browser-images.html", "Pictures");
		// By the time the page shows, imageIndex has reached 4.
		assertEquals(4, AppCanvas.imageIndex);
		Image shot = paint(c);
		int backdrop = pixel(shot, AppCanvas.screenWidth - 10, AppCanvas.headerHeight + 10);
		assertTrue((backdrop & 0xff) > (backdrop >> 16 & 0xff));
		Packet panorama = (Packet) PageView.images.elementAt(2);
		// The panorama's row is found from the header height, a 2-pixel margin, 20 pixels into the
		// picture, and its item's top.
		int y = AppCanvas.headerHeight + 2 + 20
				+ (Integer) get(PageView.items.elementAt(panorama.getIntField((short) 2).intValue()), "top");
		assertTrue(pixel(shot, 6, y) >> 16 > 0x80);
		int max = PageView.imageExtent - PageView.contentWidth;
		// The panorama is 320 pixels wide, so horizontal scrolling stops at 320 minus the content
		// width.
		assertEquals(320 - PageView.contentWidth, max);
		for (int i = 0; i < 20; i++) {
			key(c, Canvas.RIGHT);
		}
		// Twenty RIGHT presses go past the limit, and scrollX stays clamped at max. The single
		// LEFT then moves back 20, one step.
		assertEquals(max, c.pageView.scrollX);
		assertTrue((pixel(paint(c), AppCanvas.screenWidth - 6, y) & 0xff) > 0x80);
		key(c, Canvas.LEFT);
		assertEquals(max - 20, c.pageView.scrollX);
		key(c, -7);
		// a later page without a background picture shows its own colour, not the backdrop
		serverOpens("browser.html", "Page browser");
		// With no background picture the page uses its own colour, 0xffffe0, rather than the
		// backdrop left over from the previous page.
		assertEquals(0xffffe0, pixel(paint(c), AppCanvas.screenWidth - 10, AppCanvas.headerHeight + 10));
		key(c, -7);
	}

	@Test
	public void b5_opensALinkFromAPageMenu() throws Exception {
		serverOpens("browser.html", "Page browser");
		key(c, -6);
		// The first entry of the menu is the page's own Pages menu. FIRE opens it with the header
		// Go to and two links, and the second link opens the pictures page.
		assertEquals("Pages", ((MenuList) c.popups.lastElement()).getItemText(0));
		key(c, Canvas.FIRE);
		MenuList menu = (MenuList) c.popups.lastElement();
		assertEquals("Go to", menu.getHeader());
		assertEquals(2, menu.getItemCount());
		key(c, Canvas.DOWN);
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> "Pictures".equals(PageView.title) && !c.pageView.loading));
		key(c, -7);
		key(c, -7);
	}

	@Test
	public void b6_playsAnAudioLink() throws Exception {
		serverOpens("browser.html", "Page browser");
		select(2);
		Link link = (Link) PageView.links.elementAt(PageView.selectedIndex);
		assertEquals(base + "/data/tone.wav", link.player.url);
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> c.pageView.loading));
		// The player field is private to MediaPlayerTask, so it is read by reflection and polled
		// until the task has created it.
		Field f = MediaPlayerTask.class.getDeclaredField("player");
		f.setAccessible(true);
		assertTrue(waitFor(() -> f.get(link.player) != null));
		Player player = (Player) f.get(link.player);
		assertEquals("audio/x-wav", player.getContentType());
		assertTrue(player.getDuration() > 0);
		// Playback counts as finished when media time equals duration and the player is in
		// PREFETCHED, and loading must already be cleared by then.
		assertTrue(waitFor(() -> player.getMediaTime() == player.getDuration() && player.getState() == Player.PREFETCHED));
		assertFalse(c.pageView.loading);
		key(c, -7);
	}

	@Test
	public void b7_aMissingAudioLinkEndsItsLoading() throws Exception {
		show("<a href=\"gone.wav\">\nGone\n</a>\n<br>\n");
		PageView.selectedIndex = 0;
		// An audio link returns null instead of a request and sets loading while its player is
		// being fetched.
		assertNull(c.pageView.activateSelected());
		assertTrue(waitFor(() -> c.pageView.loading));
		// the player is asked for after 5 s; the stand-in has no such file
		Thread.sleep(5000);
		assertTrue(waitFor(() -> !c.pageView.loading));
	}

	// ---- helpers ----

	/** The server opens a stand-in page (push 918); waits until it shows. */
	static void serverOpens(String page, String title) throws Exception {
		String cmd = "open surfer " + base + "/pages/" + page;
		// Sends the open command to the admin URL and reads the reply to its end before any
		// waiting begins.
		InputStream in = new URL(base + "/admin?cmd=" + URLEncoder.encode(cmd, "UTF-8")).openStream();
		while (in.read() != -1) {
		}
		in.close();
		// A null title means the caller expects an error, so it does its own waiting.
		if (title == null) {
			return;
		}
		assertTrue(waitFor(() -> AppCanvas.screen == 48 && title.equals(PageView.title) && !c.pageView.loading));
	}

	/** Lays out markup as the page base/pages/rules.html on the event thread. */
	static void show(String markup) throws Exception {
		onEventThread(c, () -> c.showPage(base + "/pages/rules.html", markup, false));
	}

	/** Down until the page's n-th link or field is selected. */
	static void select(int n) {
		// Stops after 20 presses, so a field that is not there fails the assert instead of looping
		// forever.
		for (int i = 0; i < 20 && PageView.selectedIndex < n; i++) {
			key(c, Canvas.DOWN);
		}
		assertEquals(n, PageView.selectedIndex);
	}

	/** Fire on the selected field and types text into the phone's editor. */
	static void edit(String text) {
		key(c, Canvas.FIRE);
		// Sets the editor's text and then sends okCommand to the canvas, the same way pressing OK
		// in the editor would.
		c.getEditBox().setString(text);
		c.commandAction(c.okCommand, c.getEditBox());
	}

	static class Run {
		String text;
		int color, style, size, left, top, right;
	}

	/** The page's text runs as laid out (each a TextLabel in a ViewState). */
	static List<Run> runs() throws Exception {
		List<Run> runs = new ArrayList<Run>();
		for (Object item : PageView.items) {
			TextLabel label = (TextLabel) get(item, "textLabel");
			if (label != null) {
				Run r = new Run();
				r.text = label.text;
				r.color = label.color;
				r.style = label.fontStyle;
				r.size = label.fontSize;
				r.left = (Integer) get(item, "left");
				r.top = (Integer) get(item, "top");
				r.right = (Integer) get(item, "right");
				runs.add(r);
			}
		}
		return runs;
	}

	/** The run that starts with text. */
	static Run run(String text) throws Exception {
		for (Run r : runs()) {
			// Matches by prefix because a wrapped paragraph is split into several runs, and only
			// the first one holds its opening words.
			if (r.text.startsWith(text)) {
				return r;
			}
		}
		throw new AssertionError("no text " + text);
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
