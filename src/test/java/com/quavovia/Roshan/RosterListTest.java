package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ProtocolMessage;
import unnamed.RosterList;

/** The contact list's rules on the MIDlet's own list, before any login: order, presence, record stores. */
public class RosterListTest {
	static AppCanvas c;
	static RosterList list;

	@BeforeClass
	public static void setUp() throws Exception {
		c = start();
		list = c.contactView;
	}

	@After
	public void clear() {
		list.resetItems();
		RosterList.deleteStores();
	}

	static ProtocolMessage group(int id, String name) {
		return new ProtocolMessage(name, id, false, 0);
	}

	/** A contact as a 402 makes it: id, group (-1 none), name, user name here and its presence. */
	static ProtocolMessage contact(int id, int group, String name, String user, int presence) {
		ProtocolMessage p = new ProtocolMessage(null, 99, -1, 0);
		p.setField(53, "" + id);
		p.setField(54, "" + group);
		p.setField(4, name);
		if (user != null) {
			p.setField(57, user);
			p.setField(58, "" + presence);
			p.setField(69, "" + presence);
		}
		return p;
	}

	static void add(ProtocolMessage... items) {
		for (int i = 0; i < items.length; i++) {
			list.insertItem(items[i], false, false);
		}
	}

	@Test
	public void sortsOnlineFirstByNameInGroupsAndFollowsPresence() {
		add(group(2, "work"), group(1, "Family"), contact(1, -1, "zed", "zed", 1), contact(2, -1, "Amy", "amy", 99),
				contact(3, -1, "bea", "bea", 3), contact(4, 2, "Dan", "dan", 99), contact(5, 2, "cy", "cy", 1),
				contact(6, 2, "Eve", "eve", 4));
		assertEquals("bea* zed* Amy [Family] [work] cy* Eve* Dan", contactRows(c));
		int work = list.indexOfGroup(2);
		assertEquals(3, list.getItem(work).childCount);
		assertEquals(2, list.countChildren(work, 2, 3));
		// 404: this network offline; an IM network online outranks it; an unknown id changes nothing
		list.updateItemFields(5, 99, -1, -1, -1, -1);
		ProtocolMessage zed = list.getItem(list.indexOfContact(1));
		zed.setField(59, "zed@im1");
		list.updateItemFields(1, 99, 3, -1, -1, -1);
		list.updateItemFields(42, 1, -1, -1, -1, -1);
		assertEquals(3, zed.presence);
		assertEquals("bea* zed* Amy [Family] [work] Eve* cy Dan", contactRows(c));
		list.removeItem(list.getItem(list.indexOfContact(4)));
		assertEquals(2, list.getItem(work).childCount);
		assertEquals(1, list.countChildren(work, 2, 2));
	}

	@Test
	public void storesAndLoadsTheListRecordByRecord() throws Exception {
		ProtocolMessage ann = contact(7, 1, "Ann", "ann", 1);
		ann.setField(1, "+15550111");
		ann.setField(59, "ann.im1");
		ann.setField(75, "ann.im2");
		ann.setField(79, "ann.im3");
		ann.setField(90, "http://127.0.0.1/avatar/ann");
		ann.setField(2, "at work");
		ProtocolMessage imOnly = contact(8, -1, "Ivo", null, 99);
		imOnly.setField(59, "ivo.im1");
		add(group(1, "Family"), ann, imOnly);
		assertTrue(RosterList.saveAllItems());
		list.resetItems();
		assertTrue(list.loadGroupsFromStore() && list.loadItemsFromStore());
		// a contact only on IM networks isn't stored; the stored ones come back offline
		assertEquals("[Family] Ann", contactRows(c));
		ProtocolMessage back = list.getItem(list.indexOfContact(7));
		assertArrayEquals(RosterList.serializeItem(ann), RosterList.serializeItem(back));
		assertEquals(99, back.presence);
		// a change rewrites the contact's record; removing one that isn't stored leaves the store deletable
		back.setField(4, "Anna");
		RosterList.updateRecord(back);
		list.resetItems();
		assertTrue(list.loadGroupsFromStore() && list.loadItemsFromStore());
		assertEquals("[Family] Anna", contactRows(c));
		RosterList.deleteRecord(imOnly);
		RosterList.deleteStores();
		assertFalse(list.loadItemsFromStore());
	}
}
