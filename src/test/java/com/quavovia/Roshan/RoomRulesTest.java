package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Line;
import unnamed.MenuList;
import unnamed.RoomList;
import unnamed.Packet;
import unnamed.TypedValue;

/**
 * The rules the room jobs rest on, with the gateway's replies handed to the client as they
 * arrive: the room list's pages, rows and selection, and the participants popup.
 */
public class RoomRulesTest {
	static AppCanvas c;

	@BeforeClass
	public static void setUp() throws Exception {
		c = start();
		c.tabs.selectItem(2);
	}

	static Packet packet(int id, int version, Object... fields) {
		Packet p = new Packet((short) id);
		p.setVersion((short) version);
		for (int i = 0; i < fields.length; i += 2) {
			short tag = ((Integer) fields[i]).shortValue();
			p.addField(fields[i + 1] instanceof String ? new TypedValue(tag, (String) fields[i + 1])
					: fields[i + 1] instanceof Byte ? new TypedValue(tag, ((Byte) fields[i + 1]).byteValue())
							: new TypedValue(tag, ((Integer) fields[i + 1]).intValue()));
		}
		return p;
	}

	/** The reply to a 700 for page of pages with n rooms, on a list that shows only its header. */
	static void rooms(int page, int pages, int n, boolean search) {
		AppCanvas.roomPage = page;
		c.roomList.rows.removeAllElements();
		c.roomList.searchMode = search;
		c.roomList.addRow(2, "Rooms", null);
		c.gateway.currentPacket = packet(700, 7);
		Packet[] replies = new Packet[n + 1];
		for (int i = 0; i < n; i++) {
			replies[i] = packet(701, 7, 1, "room" + i, 3, 20, 4, i);
		}
		replies[n] = packet(702, 7, 1, (byte) pages);
		c.gateway.processResponses(replies);
	}

	static String text(int row) {
		return ((Line) c.roomList.rows.elementAt(row)).text;
	}

	static String str(int id) {
		return UiDrawing.getStringResource(id);
	}

	@Test
	public void roomListPagesRowsAndSelection() throws Exception {
		rooms(2, 3, 12, false);
		assertEquals("Rooms p.2/3", text(0));
		assertEquals("(3/20)", ((Line) c.roomList.rows.elementAt(4)).rightText);
		assertEquals(str(207), text(13));
		assertEquals(str(231), text(14));
		assertEquals(1, c.roomList.selected);
		// up stays on the first room (the header is not selectable); down scrolls to the last row
		key(c, Canvas.UP);
		assertEquals(1, c.roomList.selected);
		for (int i = 0; i < 20; i++) {
			key(c, Canvas.DOWN);
		}
		assertEquals(14, c.roomList.selected);
		assertEquals(14, c.roomList.bottomIndex);
		assertTrue(c.roomList.topIndex > 0);
		paint(c);
		key(c, Canvas.UP);
		assertEquals(13, c.roomList.selected);

		// the first page has no previous page, the last no next page
		rooms(1, 3, 10, false);
		assertEquals(str(207), text(11));
		assertEquals(12, c.roomList.rows.size());
		rooms(3, 3, 2, false);
		assertEquals(str(231), text(3));
		assertEquals(4, c.roomList.rows.size());

		// found rooms end with the search rows; none found, the list says so
		rooms(1, 1, 1, true);
		assertEquals("Rooms", text(0));
		assertEquals(str(195), text(2));
		assertEquals(str(261), text(3));
		assertEquals(str(85), text(4));
		rooms(1, 1, 0, false);
		assertEquals(1, c.roomList.rows.size());
		assertEquals(str(209), text(0));

		// an error answers the list with its line and a retry row, which is selected
		rooms(1, 1, 1, false);
		c.gateway.currentPacket = packet(700, 8);
		c.gateway.processResponses(new Packet[] { packet(0, 8, 2, "down") });
		assertEquals(2, c.roomList.rows.size());
		assertEquals(str(60), text(0));
		assertEquals(str(306), text(1));
		assertEquals(1, c.roomList.selected);
		assertEquals(55, AppCanvas.screen);
		paint(c);
	}

	@Test
	public void participantsAreMarkedAndChosenByKind() throws Exception {
		AppCanvas.returnScreen = 6;
		c.gateway.processResponses(new Packet[] { packet(708, 3, 2, "ann;bo;cy;", 3, "ann;", 4, "bo;") });
		MenuList members = (MenuList) c.popups.lastElement();
		assertEquals(44, members.kind);
		assertEquals(3, members.getItemCount());
		int[] icons = { 72, 73, 74 };
		for (int i = 0; i < 3; i++) {
			assertEquals(icons[i], members.getItemIcon(i));
			assertEquals(i + 1, members.getItemExtra(i));
			assertTrue(members.hasArrow(i));
		}
		// the owner's row (extra 1, like the log out action) opens the member's menu
		key(c, Canvas.FIRE);
		assertEquals(1, c.popups.size());
		MenuList menu = (MenuList) c.popups.lastElement();
		assertEquals("ann", menu.getHeader());
		assertEquals(str(414), menu.getItemText(0));
		assertEquals(str(15), menu.getItemText(1));
		assertEquals(55, AppCanvas.screen);
		key(c, -7);

		// asked from the room list (44), the rows have no arrows and fire only closes
		AppCanvas.returnScreen = 44;
		c.gateway.processResponses(new Packet[] { packet(755, 3, 2, "dee;") });
		assertFalse(((MenuList) c.popups.lastElement()).hasArrow(0));
		key(c, Canvas.FIRE);
		assertEquals(0, c.popups.size());
		c.gateway.processResponses(new Packet[] { packet(708, 3) });
		assertEquals(0, c.popups.size());
		assertEquals(str(212), c.getDialog().getLine(0));
		dismiss(c);
	}

	static RoomList list(int rows) {
		RoomList list = new RoomList();
		for (int i = 0; i < rows; i++) {
			list.addRow(1, "room" + i, "(0/20)");
		}
		return list;
	}

	@Test
	public void pagesToTheEndAndStartOfAListNotLaidOutYet() throws Exception {
		RoomList list = list(30);
		list.snapToEnd();
		assertTrue(list.selected > 0);
		assertEquals(list.bottomIndex, list.selected);
		list = list(30);
		list.snapToStart();
		assertEquals(1, list.selected);
		// a list of one row keeps it selected
		list = list(1);
		list.layout();
		list.snapToStart();
		assertEquals(0, list.selected);
		assertFalse(list.selectNext());
		assertFalse(list.selectPrevious());
	}
}
