/*
 * Stand-in for the phone's camera player (JSR-135 "capture://" locators), which MicroEmulator
 * doesn't have. Its VideoControl shows a viewfinder (an lcdui ImageItem redrawn every second
 * while the player is started) and takes snapshots: each is a picture drawn at that moment with
 * the date and time in it, at the width and height asked for ("encoding=jpeg&width=640&height=480",
 * or PNG at 320x240 for getSnapshot(null)).
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/**
 * Fakes a camera player that is also its own VideoControl. Calling start runs prefetch and realize
 * first if they haven't run yet, then starts a daemon timer that redraws the viewfinder ImageItem
 * once a second until stop, deallocate or close cancels it. Each snapshot is a new gradient
 * picture stamped with the current time and its size, encoded through ImageIO.
 */
public class CapturePlayer implements Player, VideoControl {
	/** The picture size when the caller asks for none. */
	static final int DEFAULT_WIDTH = 320, DEFAULT_HEIGHT = 240;

	private final String locator;
	private int state = UNREALIZED;
	private ImageItem viewfinder;
	private int viewWidth = 160, viewHeight = 120;
	private Timer timer;

	public CapturePlayer(String locator) {
		this.locator = locator;
	}

	// ---- Player ----

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					showFrame();
				}
			}, 0, 1000);
		}
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			timer.cancel();
			state = PREFETCHED;
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state == STARTED) {
			timer.cancel();
		}
		if (state != UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state == STARTED) {
			timer.cancel();
		}
		state = CLOSED;
		MIDletBridge.removeMediaPlayer(this);
	}

	/**
	 * Ignores the time asked for and returns 0, whereas a JSR-135 player returns the media time it
	 * actually set.
	 */
	public long setMediaTime(long now) throws MediaException {
		checkOpen();
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/png";
	}

	/**
	 * Ignores the count, whereas a JSR-135 player rejects zero with IllegalArgumentException.
	 */
	public void setLoopCount(int count) {
	}

	/** The camera sends no player events. */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if (type.equals("VideoControl") || type.equals("GUIControl")
				|| type.equals("javax.microedition.media.control.VideoControl")
				|| type.equals("javax.microedition.media.control.GUIControl")) {
			return this;
		}
		return null;
	}

	// ---- VideoControl ----

	public synchronized Object initDisplayMode(int mode, Object arg) {
		// An unsupported mode throws IllegalStateException here, whereas JSR-135 throws
		// IllegalArgumentException for it; a second call throws IllegalStateException in both.
		if (mode != USE_GUI_PRIMITIVE || viewfinder != null) {
			throw new IllegalStateException("display mode " + mode);
		}
		viewfinder = new ImageItem(null, frame(), ImageItem.LAYOUT_CENTER, locator);
		return viewfinder;
	}

	public synchronized void setDisplaySize(int width, int height) throws MediaException {
		viewWidth = width;
		viewHeight = height;
		showFrame();
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		synchronized (this) {
			checkOpen();
		}
		String encoding = param(imageType, "encoding", "png");
		if (!encoding.equals("png") && !encoding.equals("jpeg")) {
			throw new MediaException("unsupported encoding " + encoding);
		}
		int width = Integer.parseInt(param(imageType, "width", String.valueOf(DEFAULT_WIDTH)));
		int height = Integer.parseInt(param(imageType, "height", String.valueOf(DEFAULT_HEIGHT)));
		return picture(width, height, encoding);
	}

	// ---- the pictures ----

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	/** The value of key in "key=value&key=value", or fallback. */
	private static String param(String imageType, String key, String fallback) {
		if (imageType == null) {
			return fallback;
		}
		String[] pairs = imageType.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(key + "=")) {
				return pairs[i].substring(key.length() + 1);
			}
		}
		return fallback;
	}

	private synchronized void showFrame() {
		if (viewfinder != null && state != CLOSED) {
			viewfinder.setImage(frame());
		}
	}

	private Image frame() {
		try {
			byte[] png = picture(viewWidth, viewHeight, "png");
			return Image.createImage(png, 0, png.length);
		} catch (MediaException e) {
			return Image.createImage(viewWidth, viewHeight);
		}
	}

	/** A picture of width x height with the date, the time and its size written on it. */
	static byte[] picture(int width, int height, String encoding) throws MediaException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0x204080), width, height, new Color(0x40a070)));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int size = Math.max(10, height / 8);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		Date now = new Date();
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(now), size / 2, height / 2);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, size / 2)));
		g.drawString(new SimpleDateFormat("yyyy-MM-dd").format(now) + "  " + width + "x" + height, size / 2,
				height / 2 + size);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, encoding, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}
}
