// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: the admin commands (listed at the top of GatewayStandIn.java). The caller
// holds the Store lock and flushes the socket pushes afterwards.
package gateway;

import static gateway.Store.i32;
import static gateway.Store.i8;
import static gateway.Store.pk;
import static gateway.Store.str;

import java.util.ArrayList;
import java.util.List;

import unnamed.Packet;

final class Admin {
	private Admin() {
	}

	static String run(Store st, String line) {
		String[] w = line.split("\\s+", 3);
		String cmd = w[0].toLowerCase();
		String who = w.length > 1 ? w[1] : "";
		String rest = w.length > 2 ? w[2] : "";
		String[] parts = rest.split("\\|", -1);
		switch (cmd) {
			case "alert": {
				List<Store.Account> to = targets(st, who, true);
				for (Store.Account a : to) st.alert(a, parts[0], part(parts, 1, ""));
				return "alert for " + to.size() + " account(s)";
			}
			case "notice": {
				List<Store.Account> to = targets(st, who, true);
				for (Store.Account a : to) st.notice(a, 1, parts[0], part(parts, 2, null), part(parts, 1, ""));
				return "notice for " + to.size() + " account(s)";
			}
			case "feed": {
				Store.Account a = st.account(who);
				if (a == null) return "no user " + who;
				st.postFeed(a, rest);
				return "feed item by " + a.username;
			}
			case "news": {
				String[] np = line.substring(4).trim().split("\\|", -1);
				st.newsTitle = np[0];
				st.newsText = part(np, 1, "");
				return "news to " + pushTo(st, "*", str(str(pk(603), 1, st.newsTitle), 2, st.newsText)) + " session(s)";
			}
			case "ticker":
				return "ticker to " + pushTo(st, "*", str(pk(902), 1, line.substring(6).trim())) + " session(s)";
			case "link":
				return "link to " + pushTo(st, who, str(str(pk(916), 1, parts[0]), 2, part(parts, 1, ""))) + " session(s)";
			case "open":
				return "open to " + pushTo(st, who, i8(str(pk(918), 1, rest), 2, 1)) + " session(s)";
			case "cmd":
				return "command to " + pushTo(st, who, i32(pk(920), 1, Integer.parseInt(rest.trim()))) + " session(s)";
			case "ask": {
				String token = st.randomString(8, Accounts.ALNUM);
				return "question " + token + " to " + pushTo(st, who, str(str(pk(806), 1, rest), 2, token)) + " session(s)";
			}
			case "kick": {
				Store.Account a = st.account(who);
				if (a == null || a.session == null) return who + " is not online";
				Session s = a.session;
				st.push(s, str(pk(301), 1, rest.isEmpty() ? "The operator ended your session." : rest));
				s.closeAfterFlush = true;
				st.endSession(s);
				return "kicked " + a.username;
			}
			case "imdrop": {
				Store.Account a = st.account(who);
				String[] cr = rest.split("\\s+", 2);
				Store.Net n = Store.netByCode(Web.toInt(cr[0]));
				if (a == null || n == null) return "usage: imdrop <user> <netCode 2|4|6|3> <reason>";
				ImNetworks.drop(st, a, n, cr.length > 1 ? cr[1] : n.label + " closed the session.");
				return "dropped " + n.label + " of " + a.username;
			}
			case "theme": {
				String file = who.isEmpty() ? "theme.pkt" : who;
				st.loadTheme(file);
				if (st.theme == null) return "no data/" + file;
				int n = 0;
				for (Session s : new ArrayList<Session>(st.sessions)) {
					if (s.state >= Store.ONLINE && st.theme.getIntField((short) 1) != s.themeId) {
						st.push(s, st.theme);
						s.themeId = st.theme.getIntField((short) 1);
						n++;
					}
				}
				return "theme to " + n + " session(s)";
			}
			case "emoticons": {
				st.loadEmoticons();
				st.imageSetVersion++;
				List<Store.Account> online = targets(st, "*", false);
				for (Store.Account a : online) st.sendEmoticons(a.session);
				return st.emoticons.size() + " emoticons, version " + st.imageSetVersion + ", the set to " + online.size() + " session(s)";
			}
			case "motd":
				st.motd = rest.trim().isEmpty() ? null : rest.trim();
				st.motdPopup = who.equals("1");
				return "login message " + (st.motd == null ? "off" : st.motdPopup ? "as a popup" : "in the inbox");
			case "avatar": {
				Store.Account a = st.account(who);
				if (a == null) return "no user " + who;
				a.avatarRef = rest.trim().isEmpty() ? st.base() + "/avatar/" + a.username : rest.trim();
				st.statusChanged(a, 423, a.avatarRef);
				return "avatar of " + a.username + ": " + a.avatarRef;
			}
			case "reload":
				st.loadTexts();
				return "texts, menus, news, notices and services re-read";
			case "state":
				return state(st);
			default:
				return "unknown command " + cmd + " (see the top of GatewayStandIn.java)";
		}
	}

	static String part(String[] a, int k, String def) {
		return a.length > k ? a[k] : def;
	}

	static List<Store.Account> targets(Store st, String who, boolean offlineToo) {
		List<Store.Account> list = new ArrayList<Store.Account>();
		for (Store.Account a : st.accounts.values())
			if ((who.equals("*") || a.username.equalsIgnoreCase(who)) && (offlineToo || st.online(a))) list.add(a);
		return list;
	}

	static int pushTo(Store st, String who, Packet p) {
		int n = 0;
		for (Store.Account a : targets(st, who, false)) {
			st.push(a.session, p);
			n++;
		}
		return n;
	}

	static String state(Store st) {
		StringBuilder b = new StringBuilder();
		b.append(st.accounts.size()).append(" accounts, ").append(st.sessions.size()).append(" sessions, ");
		b.append(st.contacts.size()).append(" contacts, ").append(st.groups.size()).append(" groups, ");
		b.append(st.requests.size()).append(" requests, ").append(st.rooms.size()).append(" rooms, ");
		b.append(st.chats.size()).append(" group chats, ").append(st.media.size()).append(" uploads, ");
		b.append(st.outbox.size()).append(" outbox, ").append(st.feed.size()).append(" feed items");
		for (Store.Account a : st.accounts.values()) {
			b.append("\n  ").append(a.username).append(st.online(a) ? " online " + a.session.who() + " presence " + a.presence : " offline");
			b.append(", list v").append(a.listVersion).append(", ").append(a.offline.size()).append(" queued, ").append(a.notices.size()).append(" notices");
		}
		for (String r : st.passwordResets) b.append("\n  password reminder: ").append(r);
		return b.toString();
	}
}
