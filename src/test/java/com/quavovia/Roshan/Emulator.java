package com.quavovia.Roshan;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator, headless, and reaches its canvas. */
public final class Emulator {
	private static AppCanvas canvas;

	public static synchronized AppCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
					"org.microemu.cldc.file.FileSystem", Main.class.getName() });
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

	/** Waits up to 10 s for the condition; returns whether it came true. */
	public static boolean waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, FIRE...), or a soft key (-6, -7). */
	public static void key(AppCanvas c, int gameAction) {
		c.keyPressed(gameAction < 0 ? gameAction : c.getKeyCode(gameAction));
	}

	/** The index of the form entry whose key (caption) is string id, or -1. */
	public static int entry(AppCanvas c, int id) {
		String caption = UiDrawing.getStringResource(id);
		Emulator.paint(c);
		for (int i = 0; i < c.form.getItemCount(); i++) {
			if (caption.equals(c.form.getItemKey(i)) || c.form.getItemType(i) == 6 && caption.equals(c.form.getItemText(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the form entry captioned by string id and presses fire on it. */
	public static void fire(AppCanvas c, int id) {
		c.form.selectItem(entry(c, id));
		key(c, Canvas.FIRE);
	}

	/** Types text into the form field keyed by string id through the phone's editor. */
	public static void type(AppCanvas c, int id, String text) {
		fire(c, id);
		TextBox box = c.getEditBox();
		box.setString(text);
		c.commandAction(c.okCommand, box);
	}

	/** Paints the canvas as the display would and returns the picture. */
	public static Image paint(AppCanvas c) {
		Image img = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
		Graphics g = img.getGraphics();
		c.refresh(Integer.MAX_VALUE);
		c.paint(g);
		return img;
	}
}
