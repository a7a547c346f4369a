// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: messages (500), uploads (504), rooms (700-710), group chats (751-755),
// invitations (800/805/900) and the emoticon set (913).
package gateway;

import static gateway.Store.error;
import static gateway.Store.i16;
import static gateway.Store.i32;
import static gateway.Store.i8;
import static gateway.Store.ok;
import static gateway.Store.pk;
import static gateway.Store.str;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.Packet;
import unnamed.TypedValue;

final class Chat {
	private Chat() {
	}

	static final int PAGE_SIZE = 10;

	/** 500: f1 type, f3 category, f4 recipient, f5 contact id, f6 class, f8 text or media. */
	static void message(Ctx c) {
		Store st = c.st;
		Store.Account me = c.me();
		Integer typeF = c.b(1), catF = c.b(3), cls = c.sh(6);
		int type = typeF == null ? 1 : typeF, cat = catF == null ? 1 : catF, klass = cls == null ? 1 : cls;
		TypedValue body = c.req.getField((short) 8);
		byte[] raw = body == null ? new byte[0] : body.toBytes();
		boolean isMedia = klass == 2 || klass == 5 || Images.sniff(raw) != null;
		String text = isMedia ? null : new String(raw, StandardCharsets.UTF_8).trim();
		String to = c.s(4) == null ? null : c.s(4).trim();
		if (cat == 2 || cat == 3) {
			toChat(c, cat, to, isMedia ? mediaText(st, me, raw, klass) : text, isMedia ? 1 : klass);
			return;
		}
		if (type == 9 || type == 2) {
			Store.Account target = type == 2 ? st.findPerson(to) : null;
			if (target == null) {
				Store.OutboxItem o = new Store.OutboxItem();
				o.from = me.username;
				o.address = to;
				o.text = isMedia ? "(media)" : text;
				o.channel = type == 2 ? "phone" : "address";
				o.time = System.currentTimeMillis();
				st.outbox.add(o);
				c.reply(ok("Your message to " + to + " was kept for delivery."));
				return;
			}
			type = 1;
			to = target.username;
		}
		Store.Net net = type == 1 ? null : Store.netByMsgType(type);
		if (type != 1 && net == null) {
			c.reply(error("Unknown message type " + type + "."));
			return;
		}
		Store.Account target;
		String from;
		if (net == null) {
			if (to == null && c.i(5) != null) {
				Store.Contact k = st.contacts.get(c.i(5));
				if (k != null && k.ownerId == me.id) to = k.user;
			}
			target = st.account(to);
			if (target == null) {
				c.reply(error("There is no user " + (to == null ? "" : to) + "."));
				return;
			}
			if (target.blocked.contains(me.username.toLowerCase())) {
				c.reply(error(target.username + " does not accept your messages."));
				return;
			}
			from = me.username;
		} else {
			Store.ImLogin mine = me.im.get(net.code);
			if (mine == null || mine.state != 2) {
				c.reply(error("You are not logged in to " + net.label + "."));
				return;
			}
			target = st.byHandle(net, to);
			if (target == null) {
				c.reply(error("Nobody is known as " + to + " on " + net.label + "."));
				return;
			}
			if (!st.online(target) || target.im(net).state != 2) {
				c.reply(error(to + " is offline on " + net.label + "."));
				return;
			}
			from = mine.user;
		}
		int contactId = -1;
		for (Store.Contact k : st.contactsOf(target)) {
			if (net == null ? me.username.equalsIgnoreCase(k.user) : from.equalsIgnoreCase(k.handles.get(net.code))) contactId = k.id;
		}
		Packet p;
		if (isMedia) {
			Store.Media m = store(st, me, raw, klass);
			p = str(str(str(pk(502), 1, from), 2, mediaPage(st, m)), 3, (klass == 5 ? "A sound" : "A picture") + " from " + from);
			i16(p, 6, klass);
		} else {
			p = str(str(i8(i8(pk(500), 1, type), 3, 1), 2, from), 8, text);
			i16(p, 6, klass);
			str(p, 11, st.emoticonKeys(text));
		}
		if (contactId > 0) i32(p, 5, contactId);
		st.deliver(target, p);
		c.reply(pk(1));
	}

	static String mediaText(Store st, Store.Account me, byte[] raw, int klass) {
		Store.Media m = store(st, me, raw, klass);
		return (klass == 5 ? "shared a sound: " : "shared a picture: ") + mediaPage(st, m);
	}

	/** A line to a room (cat 2) or group chat (cat 3) the sender is in; never echoed. */
	static void toChat(Ctx c, int cat, String name, String text, int klass) {
		Store st = c.st;
		Store.Account me = c.me();
		List<Session> targets = new ArrayList<Session>();
		boolean mark = false;
		if (cat == 2) {
			Store.Room r = name == null ? null : st.rooms.get(name.toLowerCase());
			if (r == null || !r.members.contains(c.s)) {
				c.reply(error("You are not in the room " + name + "."));
				return;
			}
			targets.addAll(r.members);
			mark = r.ownerId == me.id || r.moderators.contains(me.id);
			name = r.name;
		} else {
			Store.GroupChat g = name == null ? null : st.chats.get(name.toLowerCase());
			if (g == null || !g.members.contains(me.id)) {
				c.reply(error("You are not in the chat " + name + "."));
				return;
			}
			for (int id : g.members) {
				Store.Account m = st.accountById(id);
				if (st.online(m)) targets.add(m.session);
			}
			name = g.name;
		}
		Packet p = st.chatLine(cat, name, me.username, klass, text == null ? "" : text);
		if (mark) i8(p, 9, 1);
		for (Session t : targets) if (t != c.s) st.push(t, p);
		c.reply(pk(1));
	}

	static Store.Media store(Store st, Store.Account owner, byte[] raw, int kind) {
		Store.Media m = new Store.Media();
		m.id = st.nextMediaId++;
		m.ownerId = owner.id;
		m.kind = kind;
		m.bytes = raw;
		String[] type = Images.sniff(raw);
		m.mime = type == null ? "application/octet-stream" : type[0];
		m.ext = type == null ? "bin" : type[1];
		m.time = System.currentTimeMillis();
		st.media.put(m.id, m);
		return m;
	}

	static String mediaPage(Store st, Store.Media m) {
		return st.base() + "/media/" + m.id + "/page";
	}

	/** 504: f1 kind, f2 data, f4 slot, f5 flag. Reply 1 with the page that shows it. */
	static void upload(Ctx c) {
		Store st = c.st;
		byte[] data = c.req.getBytesField((short) 2);
		if (data == null || data.length == 0) {
			c.reply(error("Nothing was sent."));
			return;
		}
		Integer kind = c.sh(1);
		Store.Media m = store(st, c.me(), data, kind == null ? 1 : kind);
		String url = mediaPage(st, m);
		st.postFeed(c.me(), Store.html(c.me().nick()) + " added a " + (m.mime.startsWith("image") ? "picture" : "file") + ": <a href=\"" + url + "\">look</a>");
		c.reply(ok(url));
	}

	/** 700: f1 search text, f2 page (1-based), f3 category. 701 per room, then 702 pages. */
	static void listRooms(Ctx c) {
		Store st = c.st;
		String q = c.s(1) == null ? "" : c.s(1).trim().toLowerCase();
		String cat = c.s(3) == null ? "" : c.s(3).trim();
		List<Store.Room> found = new ArrayList<Store.Room>();
		for (Store.Room r : st.rooms.values()) {
			if (q.length() > 0 && !r.name.toLowerCase().contains(q) && !r.topic.toLowerCase().contains(q)) continue;
			if (cat.length() > 0 && !cat.equalsIgnoreCase(r.category)) continue;
			found.add(r);
		}
		int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		Integer pageF = c.b(2);
		int page = Math.min(Math.max(pageF == null ? 1 : pageF, 1), pages);
		for (int k = (page - 1) * PAGE_SIZE; k < Math.min(found.size(), page * PAGE_SIZE); k++) {
			Store.Room r = found.get(k);
			c.reply(i32(i32(str(pk(701), 1, r.name), 3, r.capacity), 4, r.members.size()));
		}
		c.reply(i8(pk(702), 1, Math.min(pages, 127)));
	}

	/** 703 create, 704 leave, 705 join (room or group chat), 706 kick, 707 members, 709 topic, 710 moderator. */
	static void room(Ctx c) {
		Store st = c.st;
		Store.Account me = c.me();
		String name = c.s(1) == null ? "" : c.s(1).trim();
		Store.Room r = st.rooms.get(name.toLowerCase());
		int id = c.req.id;
		if (id == 703) {
			String clean = Store.clean(name).trim();
			if (clean.length() == 0 || clean.length() > 40) c.reply(error("Choose a room name of 1 to 40 characters."));
			else if (r != null || st.chats.containsKey(clean.toLowerCase())) c.reply(error("The name " + clean + " is taken."));
			else {
				r = new Store.Room();
				r.name = clean;
				r.topic = c.s(2) == null ? "" : c.s(2).trim();
				r.capacity = 20;
				r.category = "user";
				r.ownerId = me.id;
				st.rooms.put(clean.toLowerCase(), r);
				c.reply(pk(1));
			}
			return;
		}
		if (id == 705 && r == null) {
			joinChat(c, name);
			return;
		}
		if (r == null) {
			c.reply(error("There is no room " + name + "."));
			return;
		}
		boolean boss = r.ownerId == me.id || r.moderators.contains(me.id);
		switch (id) {
			case 704:
				if (r.members.contains(c.s)) st.leaveRoom(c.s, r, "left the room");
				c.reply(pk(1));
				return;
			case 705:
				if (!r.members.contains(c.s) && r.members.size() >= r.capacity) {
					c.reply(error("The room " + r.name + " is full."));
					return;
				}
				c.reply(pk(1));
				for (Session m : r.members) if (m != c.s) st.push(m, st.chatLine(2, r.name, r.name, 6, me.username + " joined the room"));
				r.members.add(c.s);
				c.s.rooms.add(r.name.toLowerCase());
				st.push(c.s, st.chatLine(2, r.name, r.name, 6, "You joined " + r.name + (r.topic.length() > 0 ? ". Topic: " + r.topic : "") + " (" + r.members.size() + " here)"));
				return;
			case 706: {
				String who = c.s(2);
				Session victim = null;
				for (Session m : r.members) if (m.account != null && m.account.username.equalsIgnoreCase(who)) victim = m;
				if (!boss) c.reply(error("Only the owner or a moderator can do that."));
				else if (victim == null) c.reply(error(who + " is not in " + r.name + "."));
				else {
					st.push(victim, st.chatLine(2, r.name, r.name, 6, "You were removed from " + r.name + " by " + me.username));
					st.leaveRoom(victim, r, "was removed by " + me.username);
					c.reply(pk(1));
				}
				return;
			}
			case 707: {
				StringBuilder members = new StringBuilder(), mods = new StringBuilder();
				for (Session m : r.members) members.append(m.account.username).append(';');
				for (int mid : r.moderators) {
					Store.Account a = st.accountById(mid);
					if (a != null) mods.append(a.username).append(';');
				}
				Store.Account owner = st.accountById(r.ownerId);
				Packet p = pk(708);
				if (members.length() > 0) str(p, 2, members.toString());
				if (owner != null) str(p, 3, owner.username + ";");
				if (mods.length() > 0) str(p, 4, mods.toString());
				c.reply(p);
				return;
			}
			case 709: {
				if (!boss) {
					c.reply(error("Only the owner or a moderator can do that."));
					return;
				}
				r.topic = c.s(2) == null ? "" : c.s(2).trim();
				c.reply(ok("The topic of " + r.name + " is now: " + r.topic));
				for (Session m : r.members) st.push(m, st.chatLine(2, r.name, r.name, 6, me.username + " set the topic: " + r.topic));
				return;
			}
			case 710: {
				Store.Account a = st.account(c.s(2));
				if (r.ownerId != me.id) c.reply(error("Only the owner of " + r.name + " can do that."));
				else if (a == null) c.reply(error("There is no user " + c.s(2) + "."));
				else {
					r.moderators.add(a.id);
					c.reply(ok(a.username + " is now a moderator of " + r.name + "."));
					for (Session m : r.members) st.push(m, st.chatLine(2, r.name, r.name, 6, a.username + " is now a moderator"));
				}
				return;
			}
			default:
				c.reply(error("Unknown room request."));
		}
	}

	static void joinChat(Ctx c, String name) {
		Store st = c.st;
		Store.Account me = c.me();
		Store.GroupChat g = st.chats.get(name.toLowerCase());
		if (g == null || !g.members.contains(me.id) && !g.invited.contains(me.id)) {
			c.reply(error("There is no room or chat " + name + "."));
			return;
		}
		c.reply(pk(1));
		g.invited.remove(me.id);
		boolean isNew = g.members.add(me.id);
		StringBuilder names = new StringBuilder();
		for (int id : g.members) {
			Store.Account m = st.accountById(id);
			if (m != null && m != me) names.append(names.length() > 0 ? ", " : "").append(m.username);
			if (isNew && m != null && m != me && st.online(m)) {
				st.push(m.session, st.chatLine(3, g.name, g.name, 6, me.username + " joined the chat"));
				st.push(m.session, str(str(pk(750), 1, g.name), 2, g.members.size() + " participants"));
			}
		}
		st.push(c.s, st.chatLine(3, g.name, g.name, 6, "You are in " + g.name + (names.length() > 0 ? " with " + names : "")));
	}

	/** 751 new chat (f1 user, f2 text), 752 invite more (f1 chat, f2 user), 753 leave, 754 members. */
	static void groupChat(Ctx c) {
		Store st = c.st;
		Store.Account me = c.me();
		int id = c.req.id;
		if (id == 751) {
			Store.Account other = st.account(c.s(1));
			if (other == null || other == me) {
				c.reply(error("There is no user " + c.s(1) + " to chat with."));
				return;
			}
			Store.GroupChat g = new Store.GroupChat();
			do {
				g.name = "G" + st.nextChat++;
			} while (st.chats.containsKey(g.name.toLowerCase()) || st.rooms.containsKey(g.name.toLowerCase()));
			g.creatorId = me.id;
			g.members.add(me.id);
			g.invited.add(other.id);
			st.chats.put(g.name.toLowerCase(), g);
			String text = c.s(2) == null || c.s(2).trim().length() == 0 ? "" : ": " + c.s(2).trim();
			st.deliver(other, str(str(pk(804), 1, g.name), 2, me.username + " invites you" + text));
			c.reply(str(pk(804), 1, g.name));
			c.reply(str(pk(750), 1, g.name));
			return;
		}
		String name = c.s(1) == null ? "" : c.s(1).trim();
		Store.GroupChat g = st.chats.get(name.toLowerCase());
		if (g == null || !g.members.contains(me.id)) {
			c.reply(id == 753 ? pk(1) : error("You are not in the chat " + name + "."));
			return;
		}
		if (id == 752) {
			Store.Account other = st.account(c.s(2));
			if (other == null) {
				c.reply(error("There is no user " + c.s(2) + "."));
				return;
			}
			if (!g.members.contains(other.id)) {
				g.invited.add(other.id);
				st.deliver(other, str(str(pk(804), 1, g.name), 2, me.username + " invites you to the chat " + g.name));
			}
			c.reply(pk(1));
		} else if (id == 753) {
			st.leaveChat(me, g);
			c.reply(pk(1));
		} else {
			StringBuilder members = new StringBuilder();
			for (int mid : g.members) {
				Store.Account a = st.accountById(mid);
				if (a != null) members.append(a.username).append(';');
			}
			Store.Account creator = st.accountById(g.creatorId);
			Packet p = str(pk(755), 2, members.toString());
			if (creator != null) str(p, 3, creator.username + ";");
			c.reply(p);
		}
	}

	/** 800 (f4 mode 1 = ask first), 805 and 900: invite someone by user name, phone or address. */
	static void invite(Ctx c) {
		Store st = c.st;
		Store.Account me = c.me();
		String target = c.s(1) == null ? "" : c.s(1).trim();
		Integer mode = c.b(4);
		if (c.req.id == 800 && mode != null && mode == 1) {
			c.reply(ok("Send your invitation to " + target + "?"));
			return;
		}
		Store.Account a = st.findPerson(target);
		if (a == me) {
			c.reply(error("That is you."));
		} else if (a != null) {
			Lists.askToSee(st, me, a, c.s(2));
			c.reply(ok("Your invitation was sent to " + a.username + "."));
		} else if (target.length() == 0) {
			c.reply(error("Whom should the invitation go to?"));
		} else {
			Store.OutboxItem o = new Store.OutboxItem();
			o.from = me.username;
			o.address = target;
			o.text = c.s(2);
			o.channel = c.req.id == 900 ? "e-mail" : "invitation";
			o.time = System.currentTimeMillis();
			st.outbox.add(o);
			c.reply(ok(target + " is not here yet. The invitation is kept and is handed over when they join."));
		}
	}

	/** 913: f1 key; 914 with the picture, or 0 when the set has none for that key. */
	static void emoticon(Ctx c) {
		Store.Emoticon e = c.st.emoticon(c.s(1));
		if (e == null) {
			c.reply(error("No picture for " + c.s(1) + "."));
			return;
		}
		c.reply(Store.emoticonPacket(e));
	}
}
