// Stand-in for the chat gateway, which can't be had. Written only from what the client sends and
// reads. This file: the four IM networks, simulated between the accounts of this stand-in. A
// handle on a network is the login name an account configured for it (907); contacts that carry
// that handle see the account's presence there once it logged in to the network (206).
package gateway;

import static gateway.Store.error;
import static gateway.Store.i8;
import static gateway.Store.pk;
import static gateway.Store.str;

import unnamed.Packet;

final class ImNetworks {
	private ImNetworks() {
	}

	static void handle(Ctx c) {
		Store st = c.st;
		Store.Account a = c.me();
		switch (c.req.id) {
			case 906: {
				Packet p = pk(906);
				for (Store.Net n : Store.NETS) {
					Store.ImLogin l = a.im.get(n.code);
					if (l != null && l.state > 0) {
						str(p, n.userTag906, l.user);
						str(p, n.pwTag906, l.password);
					}
				}
				c.reply(p);
				return;
			}
			case 907:
				for (Store.Net n : Store.NETS) {
					String user = c.s(n.userTag906);
					if (user == null) continue;
					user = user.trim();
					Store.ImLogin l = a.im(n);
					if (user.length() > 0 && !user.equalsIgnoreCase(l.user)) {
						Store.Account other = st.byHandle(n, user);
						if (other != null && other != a) {
							c.reply(error(user + " is already used on " + n.label + " by another account."));
							return;
						}
					}
				}
				for (Store.Net n : Store.NETS) {
					String user = c.s(n.userTag906);
					if (user == null) continue;
					user = user.trim();
					Store.ImLogin l = a.im(n);
					String pw = c.s(n.pwTag906);
					if (!user.equalsIgnoreCase(l.user) && l.state > 0) {
						drop(st, a, n, user.length() == 0 ? "Your " + n.label + " account was removed." : "Your " + n.label + " account changed.");
					}
					l.user = user;
					if (pw != null) l.password = pw;
					l.state = user.length() == 0 ? 0 : Math.max(l.state, 1);
					if (l.state == 0) l.remember = false;
				}
				c.reply(pk(1));
				return;
			case 206: {
				Integer code = c.b(1);
				Store.Net n = code == null ? null : Store.netByCode(code);
				Store.ImLogin l = n == null ? null : a.im.get(n.code);
				if (n == null) {
					c.reply(error("Unknown network."));
				} else if (l == null || l.state == 0 || l.user.length() == 0) {
					c.reply(error("Set up your " + n.label + " account first."));
				} else if (l.password.length() == 0) {
					c.reply(error(n.label + " refused " + l.user + ": no password."));
				} else {
					Integer pres = c.b(2), remember = c.b(3);
					l.presence = pres != null && (pres == 1 || pres == 3 || pres == 4) ? (byte) (int) pres : a.presence;
					l.remember = remember != null && remember == 1;
					l.state = 2;
					st.presenceChanged(a);
					c.reply(pk(1));
					// the network serves its contact list: the contacts with a handle on it, with their presence there
					for (Store.Contact k : st.contactsOf(a)) if (k.handles.containsKey(n.code)) st.push(c.s, st.contactPacket(k));
				}
				return;
			}
			case 302: {
				Integer code = c.b(1);
				Store.Net n = code == null ? null : Store.netByCode(code);
				Store.ImLogin l = n == null ? null : a.im.get(n.code);
				if (l != null && l.state == 2) {
					l.state = 1;
					l.remember = false;
					st.presenceChanged(a);
					for (Store.Contact k : st.contactsOf(a)) if (k.handles.containsKey(n.code)) st.push(c.s, st.presencePacket(k));
				}
				c.reply(pk(1));
				return;
			}
			default:
				c.reply(error("Unknown IM request."));
		}
	}

	/** The account's session on network n ends (207 with a reason). */
	static void drop(Store st, Store.Account a, Store.Net n, String reason) {
		Store.ImLogin l = a.im(n);
		boolean wasOnline = l.state == 2;
		if (!wasOnline) return;
		l.state = 1;
		st.presenceChanged(a);
		if (st.online(a)) st.push(a.session, str(i8(i8(pk(207), 1, n.code), 2, 0), 3, reason));
	}
}
