// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: the contact list (groups, contacts, requests, blocking) and presence/status.
package gateway;

import static gateway.Store.error;
import static gateway.Store.i32;
import static gateway.Store.i64;
import static gateway.Store.pk;
import static gateway.Store.str;

import java.util.Iterator;


final class Lists {
	private Lists() {
	}

	/** 400: the whole list (401s, 402s, 420, 403). 419: presence and status of every contact, then 1. */
	static void sync(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		if (c.req.id == 400) {
			for (Store.Group g : st.groups.values())
				if (g.ownerId == a.id) c.reply(str(i32(pk(401), 1, g.id), 2, Store.clean(g.name)));
			for (Store.Contact k : st.contactsOf(a)) c.reply(st.contactPacket(k));
			c.reply(i64(i32(pk(420), 1, a.listVersion), 2, System.currentTimeMillis()));
			c.reply(pk(403));
		} else {
			for (Store.Contact k : st.contactsOf(a)) {
				c.reply(st.presencePacket(k));
				Store.Account t = st.account(k.user);
				if (t != null && t.authorized.contains(a.id)) {
					if (t.statusText != null) c.reply(str(i32(pk(421), 1, k.id), 2, t.statusText));
					if (t.avatarRef != null) c.reply(str(i32(pk(423), 1, k.id), 2, t.avatarRef));
				}
			}
			c.reply(pk(1));
		}
		st.synced(c.s);
	}

	/** 405 (add, f26 request text) and 407 (edit, f1 id): the fields line up with 402. */
	static void saveContact(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		boolean add = c.req.id == 405;
		Store.Contact k;
		if (add) {
			k = new Store.Contact();
			k.ownerId = a.id;
		} else {
			Integer id = c.i(1);
			k = id == null ? null : st.contacts.get(id);
			if (k == null || k.ownerId != a.id) {
				c.reply(error("That contact is not in your list."));
				return;
			}
		}
		String user = blankToNull(c.s(12));
		Store.Account target = st.account(user);
		if (user != null && target == null) {
			c.reply(error("There is no user " + user + "."));
			return;
		}
		if (target == a) {
			// the own user name in f12 of a 405: the own profile card (reply 1)
			if (add) Accounts.saveProfile(c);
			else c.reply(error("You can't add yourself."));
			return;
		}
		if (target != null) {
			Store.Contact dup = st.contactFor(a, target);
			if (dup != null && dup != k) {
				c.reply(error(target.username + " is already in your list."));
				return;
			}
		}
		String name = blankToNull(c.s(3));
		if (name != null || add) k.name = Store.clean(name != null ? name : user != null ? target.nick() : null);
		k.phone = blankToNull(c.s(8));
		String oldUser = k.user;
		k.user = target == null ? null : target.username;
		for (Store.Net n : Store.NETS) {
			String h = blankToNull(c.s(n.handleTag402));
			if (h == null) k.handles.remove(n.code);
			else k.handles.put(n.code, h);
		}
		Integer group = c.i(2);
		k.groupId = group != null && st.groups.containsKey(group) && st.groups.get(group).ownerId == a.id ? group : -1;
		Integer flag = c.b(24);
		k.flag = (byte) (flag == null ? 0 : flag);
		k.requestText = c.s(26);
		if (add) {
			k.id = st.nextContactId++;
			st.contacts.put(k.id, k);
		}
		a.listVersion++;
		if (target != null && (add || !target.username.equalsIgnoreCase(oldUser == null ? "" : oldUser))) {
			a.authorized.add(target.id);
			askToSee(st, a, target, k.requestText);
			st.presenceChanged(a);
		}
		c.reply(st.contactPacket(k));
	}

	/** a wants to see target's presence: a request (412) unless target already allows it. */
	static void askToSee(Store st, Store.Account a, Store.Account target, String text) {
		if (target.authorized.contains(a.id) || target.blocked.contains(a.username.toLowerCase())) return;
		for (Store.ContactRequest r : st.requests) if (r.fromId == a.id && r.toId == target.id) return;
		Store.ContactRequest r = new Store.ContactRequest();
		r.fromId = a.id;
		r.toId = target.id;
		r.message = text == null || text.trim().length() == 0 ? a.nick() + " would like to add you to the contact list." : text;
		r.time = System.currentTimeMillis();
		st.requests.add(r);
		st.deliver(target, str(str(pk(412), 1, a.username), 2, r.message));
		if (st.online(target)) st.push(target.session, i32(pk(503), 1, st.pendingCount(target)));
	}

	static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	/** 406: f1 contact id. */
	static void deleteContact(Ctx c) {
		Store.Account a = c.me();
		Integer id = c.i(1);
		Store.Contact k = id == null ? null : c.st.contacts.get(id);
		if (k == null || k.ownerId != a.id) {
			c.reply(error("That contact is not in your list."));
			return;
		}
		c.st.contacts.remove(id);
		a.listVersion++;
		c.reply(pk(1));
	}

	/** 408 add (f2 name, reply 401), 409 delete (f1 id), 410 rename (f1 id, f2 name). */
	static void group(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		if (c.req.id == 408) {
			String name = blankToNull(Store.clean(c.s(2)));
			if (name == null) {
				c.reply(error("Please type a group name."));
				return;
			}
			Store.Group g = new Store.Group();
			g.id = st.nextGroupId++;
			g.ownerId = a.id;
			g.name = name;
			st.groups.put(g.id, g);
			a.listVersion++;
			c.reply(str(i32(pk(401), 1, g.id), 2, g.name));
			return;
		}
		Integer id = c.i(1);
		Store.Group g = id == null ? null : st.groups.get(id);
		if (g == null || g.ownerId != a.id) {
			c.reply(error("That group is not in your list."));
			return;
		}
		if (c.req.id == 409) {
			// The client's 1-for-409 removes only the group row; a 402 for each of its contacts,
			// while the group is still there, moves them out of it first.
			for (Store.Contact k : st.contactsOf(a)) {
				if (k.groupId == g.id) {
					k.groupId = -1;
					c.reply(st.contactPacket(k));
				}
			}
			st.groups.remove(id);
		} else {
			String name = blankToNull(Store.clean(c.s(2)));
			if (name == null) {
				c.reply(error("Please type a group name."));
				return;
			}
			g.name = name;
		}
		a.listVersion++;
		c.reply(pk(1));
	}

	/** 411: f1 contact id, f2 group id (absent: no group). */
	static void move(Ctx c) {
		Store.Account a = c.me();
		Integer id = c.i(1), group = c.i(2);
		Store.Contact k = id == null ? null : c.st.contacts.get(id);
		Store.Group g = group == null ? null : c.st.groups.get(group);
		if (k == null || k.ownerId != a.id || group != null && (g == null || g.ownerId != a.id)) {
			c.reply(error("That contact or group is not in your list."));
			return;
		}
		k.groupId = g == null ? -1 : g.id;
		a.listVersion++;
		c.reply(pk(1));
	}

	/** 413 accept (f1 requester, f2 1 = add back, f3 group, f4 flag), 414 decline (f1 requester). */
	static void answerRequest(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		Store.Account from = st.account(c.s(1));
		for (Iterator<Store.ContactRequest> it = st.requests.iterator(); it.hasNext();) {
			Store.ContactRequest r = it.next();
			if (r.toId == a.id && from != null && r.fromId == from.id) it.remove();
		}
		if (c.req.id == 414 || from == null) {
			c.reply(pk(1));
			return;
		}
		a.authorized.add(from.id);
		a.blocked.remove(from.username.toLowerCase());
		st.presenceChanged(a);
		if (a.statusText != null) st.statusChanged(a, 421, a.statusText);
		if (a.avatarRef != null) st.statusChanged(a, 423, a.avatarRef);
		Integer addBack = c.b(2);
		if (addBack != null && addBack == 1 && st.contactFor(a, from) == null) {
			Store.Contact k = new Store.Contact();
			k.id = st.nextContactId++;
			k.ownerId = a.id;
			k.user = from.username;
			k.name = Store.clean(from.nick());
			Integer group = c.i(3);
			k.groupId = group != null && st.groups.containsKey(group) && st.groups.get(group).ownerId == a.id ? group : -1;
			Integer flag = c.b(4);
			k.flag = (byte) (flag == null ? 0 : flag);
			st.contacts.put(k.id, k);
			a.listVersion++;
			askToSee(st, a, from, null);
			c.reply(st.contactPacket(k));
			return;
		}
		c.reply(pk(1));
	}

	/** 417: f1 user name, f2 2 = block, 1 = unblock. */
	static void block(Ctx c) {
		Store.Account a = c.me();
		String user = blankToNull(c.s(1));
		Integer mode = c.b(2);
		if (user == null) {
			c.reply(error("Whom?"));
			return;
		}
		if (mode != null && mode == 2) a.blocked.add(user.toLowerCase());
		else a.blocked.remove(user.toLowerCase());
		c.st.presenceChanged(a);
		c.reply(pk(1));
	}

	/** 600 presence (f1 byte), 601 status text, 602 clears the status text (the client's sendPresenceClear). */
	static void presence(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		if (c.req.id == 600) {
			Integer p = c.b(1);
			if (p == null || (p != 1 && p != 3 && p != 4 && p != 99)) {
				c.reply(error("Unknown presence."));
				return;
			}
			a.presence = (byte) (int) p;
			st.presenceChanged(a);
		} else if (c.req.id == 601) {
			String text = c.s(1) == null ? "" : c.s(1).trim();
			a.statusText = text.length() == 0 ? null : text;
			st.statusChanged(a, 421, text);
			if (text.length() > 0) st.postFeed(a, Store.html(a.nick()) + ": " + Store.html(text));
		} else {
			a.statusText = null;
			st.statusChanged(a, 421, "");
		}
		c.reply(pk(1));
	}
}
