package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the canvas, which builds and starts the rest of the program.
 */
public class Main extends MIDlet {
	/** "major.minor"; GatewayClient sends it with the login. */
	public static final String version = "1.0";

	/** Socket connection to the gateway. */
	public static final int socketMode = 0;
	/** HTTP connection to the gateway. */
	public static final int httpMode = 1;
	/** The current connection mode; setting 10 holds the one that last worked (-1: none yet). */
	public static int connectionMode = socketMode;

	public static Main instance;
	private AppCanvas canvas;

	public Main() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new AppCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Ends the MIDlet. */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
