package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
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

	/** Paints the canvas as the display would and returns the picture. */
	public static Image paint(AppCanvas c) {
		Image img = Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
		Graphics g = img.getGraphics();
		c.refresh(Integer.MAX_VALUE);
		c.paint(g);
		return img;
	}
}
