package com.quavovia.Roshan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.ServerSocket;
import java.util.Vector;

import org.microemu.app.Headless;

import gateway.GatewayStandIn;
import unnamed.ItemListScreen;
import unnamed.MenuList;

/** Starts the MIDlet once per test run in MicroEmulator, headless, and reaches its canvas. */
public final class Emulator {
	private static AppCanvas canvas;

	public static synchronized AppCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
					"org.microemu.cldc.file.FileSystem", "--impl", "camera.CameraStandIn", Main.class.getName() });
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				if (Main.instance != null && Display.getDisplay(Main.instance).getCurrent() instanceof AppCanvas) {
					canvas = (AppCanvas) Display.getDisplay(Main.instance).getCurrent();
				} else {
					Thread.sleep(50);
				}
			}
		}
		return canvas;
	}

	public static GatewayStandIn gateway;
	public static int tcpPort;
	public static int httpPort;

	/** Starts the gateway stand-in on two free loopback ports. */
	public static GatewayStandIn startGateway() throws Exception {
		tcpPort = freePort();
		httpPort = freePort();
		gateway = GatewayStandIn.start(tcpPort, httpPort, new File("stubs/gateway/data"));
		return gateway;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * From the first-run screen: manual setup, the stand-in's host and port, socket or HTTP,
	 * Connect; waits for the welcome or login screen.
	 */
	public static void connect(AppCanvas c, boolean http) throws Exception {
		fire(c, 181);
		type(c, 279, "127.0.0.1");
		type(c, 229, String.valueOf(http ? httpPort : tcpPort));
		if (http) {
			fire(c, 141);
		}
		fire(c, 72);
		waitFor(() -> AppCanvas.screen == 43 || AppCanvas.screen == 15);
	}

	/**
	 * A new user from the first start: connects to the stand-in (socket or HTTP), registers with
	 * the captcha the stand-in drew, logs in and waits for the main screen.
	 */
	public static void signIn(AppCanvas c, String user, boolean http) throws Exception {
		connect(c, http);
		fire(c, 244);
		waitFor(() -> AppCanvas.screen == 30 && c.form.type == 30 && !c.isProgressShown());
		type(c, 318, user);
		type(c, 225, "pw");
		type(c, 189, "+1555" + Math.abs(user.hashCode()));
		type(c, 259, gateway.captcha(ItemListScreen.resources.getStringField((short) 2)));
		fire(c, 296);
		waitFor(() -> c.getDialog() != null && !c.isProgressShown());
		dismiss(c);
		type(c, 318, user);
		type(c, 225, "pw");
		fire(c, 175);
		waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown());
		// the notices waiting for a new account: dismissed until none has come for a second
		for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1000; Thread.sleep(50)) {
			if (c.getDialog() != null) {
				dismiss(c);
				quiet = System.currentTimeMillis();
			}
		}
	}

	/** Moves down the open popup menu to the item labelled by string id and presses fire on it. */
	public static void choose(AppCanvas c, int id) {
		choose(c, UiDrawing.getStringResource(id));
	}

	/** Moves down the open popup menu to the item labelled text and presses fire on it. */
	public static void choose(AppCanvas c, String text) {
		MenuList menu = (MenuList) c.popups.lastElement();
		for (int i = 0; i < menu.getItemCount() && !text.equals(menu.getItemText(menu.selected)); i++) {
			key(c, Canvas.DOWN);
		}
		key(c, Canvas.FIRE);
	}

	/** Logs out from the main menu and logs in again as user (password "pw"); waits for the main screen. */
	public static void relogin(AppCanvas c, String user) throws Exception {
		key(c, -6);
		choose(c, 345);
		waitFor(() -> AppCanvas.screen == 15 && !c.isProgressShown());
		type(c, 318, user);
		type(c, 225, "pw");
		fire(c, 175);
		waitFor(() -> AppCanvas.screen == 10 && !c.isProgressShown());
	}

	/** Presses fire (or back) on the dialog that shows. */
	public static void dismiss(AppCanvas c) {
		key(c, Canvas.FIRE);
	}

	/**
	 * Waits up to 10 s for the condition; returns whether it came true. A condition that throws
	 * while the app changes what it reads (a list shrinking under it) is asked again.
	 */
	public static boolean waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				if (c.holds()) {
					return true;
				}
			} catch (RuntimeException changing) {
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the app has sent all it queued and handled the replies: its request queue is
	 * empty and its client thread waits on it. The queue is read first, since a thread woken for a
	 * new request still shows as waiting until it runs.
	 */
	public static boolean idle(AppCanvas c) throws Exception {
		Field field = GatewayClient.class.getDeclaredField("requestQueue");
		field.setAccessible(true);
		Vector queue = (Vector) field.get(c.gateway);
		return waitFor(() -> {
			if (!queue.isEmpty()) {
				return false;
			}
			ThreadInfo t = ManagementFactory.getThreadMXBean().getThreadInfo(c.gateway.getId());
			return t.getThreadState() == Thread.State.TIMED_WAITING && t.getLockName().startsWith(Vector.class.getName());
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, FIRE...), or a soft key (-6, -7). */
	public static void key(AppCanvas c, int gameAction) {
		int code = gameAction < 0 ? gameAction : c.getKeyCode(gameAction);
		onEventThread(c, () -> c.keyPressed(code));
	}

	/**
	 * Runs r on the event thread, between the paints, as the phone runs its keys; returns when r
	 * is done (failing after 10 s) and passes on what it throws.
	 */
	static void onEventThread(AppCanvas c, Runnable r) {
		RuntimeException[] thrown = { null };
		boolean[] ran = { false };
		synchronized (ran) {
			c.display.callSerially(() -> {
				try {
					r.run();
				} catch (RuntimeException e) {
					thrown[0] = e;
				}
				synchronized (ran) {
					ran[0] = true;
					ran.notify();
				}
			});
			try {
				ran.wait(10000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (!ran[0]) {
				throw new AssertionError("the event thread did not run it within 10 s");
			}
		}
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/** The index of the form entry whose key (caption) is string id; waits for the form to show it. */
	public static int entry(AppCanvas c, int id) throws Exception {
		String caption = UiDrawing.getStringResource(id);
		for (int tries = 0; tries < 100; tries++) {
			Emulator.paint(c);
			for (int i = 0; i < c.form.getItemCount(); i++) {
				int type = c.form.getItemType(i);
				if (type != 2 && type != 4 && caption.equals(c.form.getItemKey(i)) || type == 6 && caption.equals(c.form.getItemValue(i))) {
					return i;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no entry '" + caption + "' on form " + c.form.type + ", screen " + AppCanvas.screen);
	}

	/** Selects the form entry captioned by string id and presses fire on it. */
	public static void fire(AppCanvas c, int id) throws Exception {
		int e = entry(c, id);
		c.form.selectItem(e);
		if (c.form.getSelectedIndex() != e) {
			throw new AssertionError("entry " + e + " of form " + c.form.type + " not selected");
		}
		key(c, Canvas.FIRE);
	}

	/** Types text into the form field keyed by string id through the phone's editor. */
	public static void type(AppCanvas c, int id, String text) throws Exception {
		fire(c, id);
		TextBox box = c.getEditBox();
		box.setString(text);
		c.commandAction(c.okCommand, box);
	}

	/** The contact list after its three fixed rows: groups as [name], online contacts marked *. */
	public static String contactRows(AppCanvas c) {
		StringBuilder b = new StringBuilder();
		for (int i = 3; i < c.contactView.getCount(); i++) {
			unnamed.ProtocolMessage m = c.contactView.getItem(i);
			b.append(b.length() > 0 ? " " : "").append(m.kind == 0 ? "[" + m.groupName + "]" : m.label + (m.presence == 99 ? "" : "*"));
		}
		return b.toString();
	}

	/** Paints the canvas as the display would and returns the picture. */
	public static Image paint(AppCanvas c) {
		Image img = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
		Graphics g = img.getGraphics();
		c.refresh(Integer.MAX_VALUE);
		onEventThread(c, () -> c.paint(g));
		return img;
	}

	/** The colour (0xRRGGBB) of a pixel of a painted picture. */
	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
