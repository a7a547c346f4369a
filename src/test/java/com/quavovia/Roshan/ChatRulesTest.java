/*
 * Checks the rules under the chat screens on objects built directly, with one emulated app and no
 * gateway. The tests cover how ChatLines wraps and marks messages, how MessageList labels feed
 * items by age and walks their links, and how ImageGrid pages its picker and stores emoticon
 * pictures. field reads private state through reflection. width recomputes a transcript line's
 * drawn width, so the wrapping can be checked against the screen. Apart from c, the tests share
 * ImageGrid's static lists and stores.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatLines;
import unnamed.ImageGrid;
import unnamed.Message;
import unnamed.MessageList;
import unnamed.Segment;

/** The rules the chat jobs rest on: transcript lines, feed layout and times, the emoticon picker. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRulesTest {
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = start();
	}

	/**
	 * getDeclaredField only finds fields declared in k itself, so k must be the declaring class,
	 * not a subclass; setAccessible lets private fields be read.
	 */
	static Object field(Object o, Class<?> k, String name) throws Exception {
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The width a transcript line takes: its text without marks and without the space it ends
	 * with, an emoticon as its picture.
	 */
	static int width(String line) {
		int w = 0;
		String[] parts = (line.endsWith(" ") ? line.substring(0, line.length() - 1) : line).split("\u00b1", -1);
		for (int i = 0; i < parts.length; i++) {
			w += i % 2 == 1 ? AppCanvas.emoticonSize + 1
					: AppCanvas.smallFont.stringWidth(parts[i].replaceAll("\u00a4[0-9]*\u00a4?", ""));
		}
		return w;
	}

	@Test
	public void b1_transcriptLinesWrapAfterTheNickAndMarkColoursAndEmoticons() {
		ChatLines chat = new ChatLines(null, 1, "bo", 1, c);
		chat.addMessage(1, "bo", "hi :) \u00a4x\u00b1", ":)", (short) 1);
		assertEquals("\u00a4" + UiDrawing.nickColor(1) + "\u00a4bo: \u00a4hi \u00b1:)\u00b1  x ", chat.lines.elementAt(0));

		String text = "";
		for (int i = 0; i < 30; i++) {
			// Words 3, 10, 17 and 24 are followed by " ;) "; the part after "x" is the same text
			// with its spaces removed, far wider than one line.
			text += "word" + i + (i % 7 == 3 ? " ;) " : " ");
		}
		chat.addMessage(0, "ana", text + "x" + text.replace(" ", ""), ";)", (short) 1);
		int limit = AppCanvas.screenWidth - 4 - 13;
		assertTrue(chat.lines.size() > 6);
		for (int i = 1; i < chat.lines.size(); i++) {
			assertTrue(chat.lines.elementAt(i) + " is too wide", width((String) chat.lines.elementAt(i)) <= limit);
		}
		String joined = "";
		for (int i = 1; i < chat.lines.size(); i++) {
			joined += chat.lines.elementAt(i);
		}
		// Joined again, the lines give back the whole trimmed message with each ;) marked, so
		// wrapping neither loses nor adds characters.
		assertEquals("\u00a4" + UiDrawing.nickColor(0) + "\u00a4ana: \u00a4" + (text + "x" + text.replace(" ", "")).trim()
				.replace(";)", "\u00b1;)\u00b1"), joined);

		// a system line (class 6) has no nick, and each of its lines is one colour span
		chat.addMessage(1, "bo", text, null, (short) 6);
		// System lines use nick colour 5 and end with a closing mark.
		String system = "\u00a4" + UiDrawing.nickColor(5) + "\u00a4";
		assertTrue(((String) chat.lines.lastElement()).startsWith(system));
		assertTrue(((String) chat.lines.lastElement()).endsWith("\u00a4"));

		// at most 50 lines stay after a message, the newest at the bottom of the view
		for (int i = 0; i < 80; i++) {
			chat.addMessage(1, "bo", "line " + i, null, (short) 1);
		}
		// 51 lines remain, and bottomIndex 50 is the index of the last of them.
		assertEquals(51, chat.lines.size());
		assertTrue(((String) chat.lines.lastElement()).endsWith("line 79"));
		assertEquals(50, chat.bottomIndex);
		assertEquals(ChatLines.SCROLL_DOWN, chat.scrollMode);
	}

	@Test
	public void b2_feedItemsHaveTimesAndLinksAndStayNewestFirst() throws Exception {
		MessageList feed = new MessageList(c);
		// Ages are in seconds: 150 shows as 2 min, 5400 as 1 h, 100000 as yesterday and 200000 as
		// 2 days.
		String[] labels = { "< 1 min ago", "2 min ago", "1 h ago", "Yesterday", "2 days ago" };
		int[] ages = { 0, 150, 5400, 100000, 200000 };
		for (int i = 0; i < ages.length; i++) {
			assertEquals(labels[i], feed.createTimestamp(MessageList.elapsedTime(ages[i])));
		}

		// Items are added in age order 150, 30, 5400, yet the list holds them newest first, so the
		// 30-second item is element 0.
		feed.addMessage(150, (byte) 1, null, "older <a href=\"http://x/1\">first link</a>");
		feed.addMessage(30, (byte) 1, null, "see <a href=\"http://x/2\">a link</a> and <a href=\"http://x/3\">another</a>");
		feed.addMessage(5400, (byte) 1, null, "oldest, no link");
		Vector lines = (Vector) field(feed, MessageList.class, "messages");
		Message newest = (Message) lines.elementAt(0);
		assertEquals("< 1 min ago:", newest.timeLabel);
		// The expected strings pair kind 3 with the time label, kind 2 with link texts and kind 1
		// with the other text.
		String[] segments = { "3 < 1 min ago:", "1 see", "2 a link", "1 and", "2 another" };
		for (int i = 0; i < segments.length; i++) {
			Segment s = (Segment) newest.segments.elementAt(i);
			assertEquals(segments[i], s.kind + " " + s.text);
		}
		assertEquals("2 min ago:", ((Message) lines.elementAt(1)).timeLabel);
		assertEquals("1 h ago:", ((Message) lines.elementAt(2)).timeLabel);

		// down goes link by link, then item by item
		assertEquals(-1, feed.selectedIndex);
		// Starting from no selection (-1), three selectNext calls visit the newest item's two
		// links and then the link of the next item; the oldest item has none.
		String[] links = { "http://x/2", "http://x/3", "http://x/1" };
		for (int i = 0; i < links.length; i++) {
			assertTrue(feed.selectNext());
			assertEquals(links[i], feed.getSelectedLink());
		}

		// the minute refresh keeps the labels as they were made
		Field stale = MessageList.class.getDeclaredField("lastUpdate");
		stale.setAccessible(true);
		// lastUpdate is moved 61 seconds back so that the paint runs the minute refresh; the label
		// stays the same because the item's own time has not changed.
		stale.setLong(feed, System.currentTimeMillis() - 61000);
		feed.paint(Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics());
		assertEquals("< 1 min ago:", newest.timeLabel);
		assertEquals("< 1 min ago:", ((Segment) newest.segments.elementAt(0)).text);
	}

	@Test
	public void b3_pickerMovesOverItsRowsAndStoresPicturesByKeyAndAlias() throws Exception {
		ImageGrid grid = new ImageGrid(c);
		// The word list is static, so it is emptied and refilled with 60 keys, more than one page
		// of columns times rows.
		ImageGrid.words.removeAllElements();
		for (int i = 0; i < 60; i++) {
			ImageGrid.words.addElement("k" + i);
		}
		int columns = ImageGrid.columns, rows = ImageGrid.rows;
		assertTrue(60 > columns * rows && columns > 1);
		for (int i = 0; i < rows; i++) {
			// rows moves down from the top leave the first page, and the private page field reads
			// 2.
			assertTrue(grid.moveDown());
		}
		assertEquals(2, field(grid, ImageGrid.class, "page"));
		// Going back up rows - 1 times lands on the first cell of the page's top row, key k +
		// columns.
		for (int i = 0; i < rows - 1; i++) {
			assertTrue(grid.moveUp());
		}
		// from the first cell of the top row, left goes to the end of the row above, in view
		assertEquals("k" + columns, grid.getSelectedWord());
		assertTrue(grid.moveLeft());
		// The selection is now on the first row, so moveUp fails.
		assertFalse(grid.moveUp());
		assertEquals("k" + (columns - 1), grid.getSelectedWord());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 16x16 PNG written with ImageIO serves as the picture bytes.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", png);
		ImageGrid.clearStores();
		ImageGrid.addImage(":)", ":-) (smile)", "smile", png.toByteArray());
		ImageGrid.reloadImages();
		// Reloading empties the cache and rebuilds the lists from the stores: one key, plus two
		// aliases split on the space in ":-) (smile)".
		assertTrue(ImageGrid.cache.isEmpty());
		assertEquals("[:)]", ImageGrid.words.toString());
		assertEquals(2, ImageGrid.phrases.size());
		assertTrue(ImageGrid.phrases.contains(":-)") && ImageGrid.phrases.contains("(smile)"));
		assertEquals(":)", ImageGrid.getImage("(smile)").title);
		assertEquals("smile", ImageGrid.getImage(":)").hint);
		assertEquals(16, ImageGrid.getImage(":-)").icon.getWidth());
		// findMatches returns the alias that occurs in the text.
		assertEquals("(smile)", new ImageGrid(c).findMatches("a (smile) b"));
		// a 914 without its hint: the alias is stored but the picture is not, so it is asked for again
		ImageGrid.addImage(":(", ":-(", null, png.toByteArray());
		ImageGrid.reloadImages();
		assertNull(ImageGrid.getImage(":-("));
	}

	@Test(timeout = 20000)
	public void b4_emoticonListsWithTwoSpacesAndTwoConversationsAtOnce() throws Exception {
		ChatLines chat = new ChatLines(null, 1, "bo", 1, c);
		// The alias list holds two spaces between its keys, and both aliases are still marked.
		chat.addMessage(1, "bo", "hi :) and ;)", ":)  ;)", (short) 1);
		assertTrue(((String) chat.lines.lastElement()).endsWith("hi \u00b1:)\u00b1 and \u00b1;)\u00b1"));

		// one conversation is painted while another gets messages on the network thread
		ChatLines other = new ChatLines(null, 1, "cy", 1, c);
		// A one-element array lets the lambda report a failure, because a local variable it
		// captures cannot be reassigned.
		Throwable[] thrown = { null };
		Thread network = new Thread(() -> {
			try {
				for (int i = 0; i < 3000; i++) {
					other.addMessage(0, "cy", "word " + i + " :) and some more words to wrap the line", ":)", (short) 1);
				}
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		network.start();
		Graphics g = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics();
		// This thread keeps painting for as long as the other thread adds messages, so the two run
		// at the same time; the 20-second timeout ends the test if either blocks.
		while (network.isAlive()) {
			chat.paint(g);
		}
		assertNull(thrown[0]);
	}

	@Test
	public void b5_aChangedTimeLabelMovesTheTextAfterIt() throws Exception {
		MessageList feed = new MessageList(c);
		feed.addMessage(30, (byte) 1, null, "hello there");
		Message m = (Message) ((Vector) field(feed, MessageList.class, "messages")).elementAt(0);
		// The item is made two minutes older and lastUpdate a minute older, so the next addMessage
		// refreshes the labels and this one becomes "2 min ago:".
		m.timestamp -= 120000;
		Field stale = MessageList.class.getDeclaredField("lastUpdate");
		stale.setAccessible(true);
		stale.setLong(feed, System.currentTimeMillis() - 61000);
		feed.addMessage(5400, (byte) 1, null, "older");
		assertEquals("2 min ago:", m.timeLabel);
		Segment label = (Segment) m.segments.elementAt(0);
		// The text after the label starts one space past the label's new width, so a longer label
		// shifts the following segment right.
		assertEquals(label.x + MessageList.font.stringWidth(m.timeLabel) + MessageList.font.stringWidth(" "),
				((Segment) m.segments.elementAt(1)).x);
	}
}
