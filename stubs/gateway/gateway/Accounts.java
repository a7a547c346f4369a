// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: registration, login, logout, info texts, notices and other account requests.
package gateway;

import static gateway.Store.error;
import static gateway.Store.i32;
import static gateway.Store.i8;
import static gateway.Store.ok;
import static gateway.Store.pk;
import static gateway.Store.str;
import static gateway.Store.bin;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.Packet;

final class Accounts {
	private Accounts() {
	}

	static final String ALNUM = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/** 7 (client event), 807 (answer to a question 806), 998 (keep-alive): logged, then 1. */
	static void simple(Ctx c) {
		if (c.req.id == 7) log(c, "client event " + c.i(1));
		if (c.req.id == 807) log(c, "answer to " + c.s(1) + ": button " + c.b(2) + ", boxes " + c.b(3) + "/" + c.b(4));
		c.reply(pk(1));
	}

	static void log(Ctx c, String what) {
		System.out.println("[" + c.s.who() + "] " + what);
	}

	/** 6: info text; kind 4 is the account summary made from the state. */
	static void info(Ctx c) {
		Integer kind = c.i(1);
		String text;
		Store.Account a = c.s.state >= Store.ONLINE ? c.me() : null;
		if (kind != null && kind == 4) {
			if (a == null) {
				text = "Log in to see your account.";
			} else {
				StringBuilder b = new StringBuilder();
				b.append("User name: ").append(a.username).append('\n');
				b.append("Shown as: ").append(a.nick()).append('\n');
				b.append("Phone: ").append(a.phone == null || a.phone.isEmpty() ? "-" : a.phone).append('\n');
				b.append("Verified: ").append(a.verified ? "yes" : "no").append('\n');
				b.append("Contacts: ").append(c.st.contactsOf(a).size()).append(", list version ").append(a.listVersion).append('\n');
				b.append("Logins: ").append(a.loginCount).append('\n');
				for (Store.Net n : Store.NETS) {
					Store.ImLogin l = a.im.get(n.code);
					if (l != null && l.state > 0) b.append(n.label).append(": ").append(l.user).append(l.state == 2 ? " (online)" : "").append('\n');
					if (a.ids.containsKey(n.code)) b.append(n.label).append(" ID: ").append(a.ids.get(n.code)).append('\n');
				}
				b.append("Waiting for you: ").append(c.st.pendingCount(a));
				text = b.toString();
			}
		} else {
			text = kind == null ? null : c.st.infoTexts.get(kind);
			if (text == null) text = "No text of kind " + kind + " is set up on this gateway.";
		}
		Packet p = str(pk(6), 1, text);
		c.reply(p);
	}

	/** 9: the answer to notice 8 (f2 = its id); a yes on a notice with a URL opens it. */
	static void answerNotice(Ctx c) {
		Store.Account a = c.me();
		Integer id = c.sh(2);
		Store.Notice n = id == null ? null : a.notices.remove((short) id.intValue());
		Integer answer = c.b(1);
		if (n != null && answer != null && answer == 1 && n.url != null && n.url.length() > 0)
			c.st.push(c.s, i8(str(pk(918), 1, n.url), 2, 1));
		log(c, "notice " + id + " answered " + answer + (n == null ? " (unknown notice)" : ""));
		c.reply(pk(1));
	}

	/** 101: a new captcha and the registration form. */
	static void startRegistration(Ctx c) {
		c.reply(captchaPacket(c.st, 102, null));
	}

	static Packet captchaPacket(Store st, int id, String message) {
		String token = st.randomString(16, ALNUM);
		Store.Captcha cap = new Store.Captcha();
		cap.code = st.randomString(5, "ABCDEFGHJKLMNPRSTUVWXYZ");
		cap.expiry = System.currentTimeMillis() + 15 * 60000;
		st.captchas.put(token, cap);
		System.out.println("captcha " + token + " = " + cap.code); // for the operator testing by hand
		Packet p = pk(id);
		if (id == 102) str(p, 1, "");
		else str(p, 1, message);
		str(p, 2, token);
		return bin(p, 3, Images.captcha(cap.code, st.random));
	}

	/** 103: f1 user, f2 password, f3 phone, f4 captcha answer, f5 captcha token. */
	static void register(Ctx c) {
		Store st = c.st;
		String user = trim(c.s(1)), password = c.s(2), phone = trim(c.s(3)), answer = trim(c.s(4)), token = c.s(5);
		Store.Captcha cap = token == null ? null : st.captchas.remove(token);
		String problem = null;
		if (cap == null || cap.expiry < System.currentTimeMillis()) problem = "The picture code has expired. Please type the new one.";
		else if (answer == null || !answer.equalsIgnoreCase(cap.code)) problem = "The picture code was wrong. Please try again.";
		else if (user == null || user.length() < 2 || user.length() > 30) problem = "Choose a user name of 2 to 30 characters.";
		else if (!user.matches("[A-Za-z0-9._-]+")) problem = "A user name may hold letters, digits, '.', '_' and '-' only.";
		else if (st.account(user) != null) problem = "The user name " + user + " is taken.";
		else if (password == null || password.length() == 0) problem = "Please choose a password.";
		if (problem != null) {
			c.reply(captchaPacket(st, 104, problem));
			return;
		}
		Store.Account a = new Store.Account();
		a.id = st.nextAccountId++;
		a.username = user;
		a.password = password;
		a.phone = phone;
		a.displayName = user;
		a.verifyCode = st.randomString(6, "0123456789");
		st.accounts.put(user.toLowerCase(), a);
		st.alert(a, "Verification code", "Your verification code is " + a.verifyCode + ".");
		for (String[] n : st.welcomeNotices) {
			if (n[0].trim().equals("5") && n.length > 2) st.alert(a, n[1], n[2]);
			else if (n[0].trim().equals("8") && n.length > 3) st.notice(a, 1, n[1], n.length > 4 ? n[4].replace("{base}", st.base()) : null, n[2]);
		}
		String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		for (java.util.Iterator<Store.OutboxItem> it = st.outbox.iterator(); it.hasNext();) {
			Store.OutboxItem o = it.next();
			Store.Account from = st.account(o.from);
			String addr = o.address == null ? "" : o.address.trim();
			boolean forMe = addr.equalsIgnoreCase(user) || digits.length() >= 3 && addr.replaceAll("[^0-9]", "").equals(digits);
			if (forMe && from != null && !o.channel.equals("phone") && !o.channel.equals("address")) {
				Lists.askToSee(st, from, a, o.text);
				it.remove();
			} else if (forMe) {
				a.offline.add(str(str(i8(i8(pk(500), 1, 1), 3, 1), 2, o.from), 8, o.text == null ? "" : o.text));
				Store.i16(a.offline.get(a.offline.size() - 1), 6, 1);
				it.remove();
			}
		}
		log(c, "registered " + user);
		c.reply(ok("Your account " + user + " is ready. You can log in now."));
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** 200: find the account and send the challenge (201) with a new session id. */
	static void login(Ctx c) {
		Store st = c.st;
		Session s = c.s;
		Store.Account a = st.account(c.s(5));
		if (a == null) {
			c.reply(error("There is no account " + (c.s(5) == null ? "" : c.s(5)) + "."));
			return;
		}
		if (s.state >= Store.ONLINE) st.endSession(s); // a second login on one connection
		s.ended = false;
		s.account = a;
		s.state = Store.CHALLENGED;
		s.challenge = st.randomString(12, Accounts.ALNUM);
		s.sid = st.randomString(20, ALNUM);
		Integer pres = c.b(9);
		s.loginPresence = (byte) (pres == null ? 1 : pres);
		Integer w = c.i(12), h = c.i(13), th = c.i(16);
		s.width = w == null ? 0 : w;
		s.height = h == null ? 0 : h;
		s.themeId = th == null ? 0 : th;
		s.lang = c.s(15);
		st.sessions.add(s);
		if (s.http) st.httpSessions.put(s.sid, s);
		log(c, "login started for " + a.username + " (" + c.s(7) + ", " + c.s(8) + ")");
		c.reply(str(str(pk(201), 1, s.challenge), 2, s.sid));
	}

	/** The proof the client sends in 202: String.hashCode of challenge + lower-cased password. */
	static int proofOf(String challenge, String password) {
		return (challenge + password.toLowerCase()).hashCode();
	}

	/** 202: check the proof, then 203 and the after-login pushes. */
	static void proof(Ctx c) {
		Store st = c.st;
		Session s = c.s;
		Store.Account a = s.account;
		Integer proof = c.i(1);
		if (s.state != Store.CHALLENGED || a == null) {
			c.reply(error("Please log in again."));
			return;
		}
		if (proof == null || proof != proofOf(s.challenge, a.password)) {
			s.state = Store.NEW;
			log(c, "wrong password for " + a.username);
			c.reply(error("Wrong password for " + a.username + "."));
			return;
		}
		Session old = a.session;
		if (old != null && old != s) {
			st.push(old, str(pk(301), 1, "You logged in somewhere else."));
			old.closeAfterFlush = true;
			st.endSession(old);
		}
		a.session = s;
		s.state = Store.ONLINE;
		a.presence = s.loginPresence;
		long last = a.lastLogin;
		a.lastLogin = System.currentTimeMillis();
		a.loginCount++;
		for (Store.Net n : Store.NETS) {
			Store.ImLogin l = a.im.get(n.code);
			if (l != null && l.state > 0) l.state = l.remember ? 2 : 1;
		}
		Packet r = str(pk(203), 1, a.nick());
		i8(r, 2, a.verified ? 1 : 0);
		for (Store.Net n : Store.NETS) {
			Store.ImLogin l = a.im.get(n.code);
			i8(r, n.tag203, l == null ? 0 : l.state);
		}
		int waiting = st.pendingCount(a);
		if (waiting > 0) i32(str(r, 13, waiting + " item(s) waiting for you"), 14, waiting);
		if (st.motd != null) i8(str(r, 3, st.motd.trim()), 4, st.motdPopup ? 1 : 0);
		if (last > 0) str(r, 23, "Last login " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last)));
		i32(r, 24, a.loginCount);
		i32(r, 16, st.imageSetVersion);
		i32(r, 20, a.listVersion);
		c.reply(r);
		log(c, "logged in");
		afterLogin(st, s);
		st.presenceChanged(a);
	}

	/** Theme, menus, news, ticker, count, open notices and the emoticon set, after 203 (Protocol §5.3). */
	static void afterLogin(Store st, Session s) {
		Store.Account a = s.account;
		if (st.theme != null && st.theme.getIntField((short) 1) != null && st.theme.getIntField((short) 1) != s.themeId) st.push(s, st.theme);
		for (String[] m : st.menus) {
			if (m.length < 4) continue;
			String url = m[3].replace("{base}", st.base()).replace("{sid}", s.sid);
			st.push(s, str(str(i32(i32(pk(911), 1, Integer.parseInt(m[0].trim())), 2, Integer.parseInt(m[1].trim())), 3, m[2]), 4, url));
		}
		if (st.newsTitle != null) st.push(s, str(str(pk(603), 1, st.newsTitle), 2, st.newsText));
		st.push(s, str(pk(902), 1, ticker(st)));
		st.push(s, i32(pk(503), 1, st.pendingCount(a)));
		for (Store.Notice n : a.notices.values()) st.push(s, st.noticePacket(n));
		st.sendEmoticons(s);
	}

	static String ticker(Store st) {
		int online = 0;
		for (Store.Account a : st.accounts.values()) if (st.online(a)) online++;
		int busy = 0;
		for (Store.Room r : st.rooms.values()) if (!r.members.isEmpty()) busy++;
		return online + " online, " + st.rooms.size() + " rooms (" + busy + " in use), " + st.chats.size() + " group chats";
	}

	/** 204: f1 the verification code, or the mobile number registered (the client's form 40 asks for it). */
	static void verify(Ctx c) {
		Store.Account a = c.me();
		String code = trim(c.s(1));
		String digits = code == null ? "" : code.replaceAll("[^0-9]", "");
		boolean phone = digits.length() >= 3 && a.phone != null && digits.equals(a.phone.replaceAll("[^0-9]", ""));
		if (code == null || !code.equals(a.verifyCode) && !phone) {
			c.reply(error("That code is not right."));
			return;
		}
		a.verified = true;
		c.reply(ok("Your account is verified. Thank you."));
	}

	/** 405 with the own user name in f12: the shown name (f3), phone (f8) and IM IDs; fields not sent stay. */
	static void saveProfile(Ctx c) {
		Store.Account a = c.me();
		String name = Lists.blankToNull(Store.clean(c.s(3)));
		if (name != null) a.displayName = name;
		if (c.s(8) != null) a.phone = c.s(8).trim();
		for (Store.Net n : Store.NETS) {
			String id = Lists.blankToNull(c.s(n.handleTag402));
			if (id != null) a.ids.put(n.code, id);
		}
		log(c, "profile saved");
		c.reply(pk(1));
	}

	/** 205: f1 new shown name. */
	static void rename(Ctx c) {
		String name = trim(Store.clean(c.s(1)));
		if (name == null || name.length() == 0) {
			c.reply(error("Please type a name."));
			return;
		}
		for (Store.Account b : c.st.accounts.values()) {
			if (b != c.me() && (b.username.equalsIgnoreCase(name) || name.equalsIgnoreCase(b.displayName))) {
				c.reply(error("The name " + name + " is taken."));
				return;
			}
		}
		c.me().displayName = name;
		c.reply(pk(1));
	}

	/** 300: the reply, then the session ends; the client closes and logs in again. */
	static void logout(Ctx c) {
		c.reply(pk(1));
		log(c, "logout");
		c.st.endSession(c.s);
		c.s.ended = false; // a TCP connection stays usable until the client closes it
		c.s.account = null;
		if (!c.s.http) c.st.sessions.add(c.s);
	}

	/** 904: f2 user name or phone; the reset request is kept for the operator. */
	static void reminder(Ctx c) {
		Store.Account a = c.st.findPerson(trim(c.s(2)));
		if (a == null) {
			c.reply(error("No account was found for " + c.s(2) + "."));
			return;
		}
		c.st.passwordResets.add(a.username + " at " + new Date());
		c.st.alert(a, "Password", "A password reminder was asked for your account.");
		log(c, "password reminder asked for " + a.username + " (operator: see the admin 'state' command)");
		c.reply(ok("A reminder was sent."));
	}

}
