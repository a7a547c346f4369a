/*
 * Stand-in for the phone's audio output, which MicroEmulator 2.0.4 doesn't give for a locator
 * (its Manager.createPlayer(String) returns null). The stand-in Manager hands an "http://" locator
 * (a page's audio link, see unnamed.MediaPlayerTask) to create(): the file is fetched; a sound
 * Java Sound reads (WAV, AU, AIFF) is decoded and played through the machine's audio output, and
 * where the machine has none it is played into silence at its real rate, so the player's state
 * and media time run as on a phone. Other types (MIDI, MP3) go to MicroEmulator's own players.
 */
package audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.microemu.MIDletBridge;

public class SoundPlayer implements Player, Runnable {
	private final byte[] data;
	private final String type;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private AudioFormat format;
	private long frames;
	private long played;
	private Thread thread;

	/** A player for the sound at an http:// locator, typed by its file suffix. */
	public static Player create(String locator) throws IOException, MediaException {
		InputStream in = Connector.openInputStream(locator);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		if (locator.endsWith(".mid")) {
			return Manager.createPlayer(new ByteArrayInputStream(out.toByteArray()), "audio/midi");
		}
		if (locator.endsWith(".mp3")) {
			return Manager.createPlayer(new ByteArrayInputStream(out.toByteArray()), "audio/mpeg");
		}
		Player player = new SoundPlayer(out.toByteArray(), "audio/x-wav");
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public SoundPlayer(byte[] data, String type) {
		this.data = data;
		this.type = type;
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			try {
				AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
				format = in.getFormat();
				frames = in.getFrameLength();
			} catch (Exception e) {
				throw new MediaException("unreadable sound: " + e);
			}
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state != PREFETCHED) {
				return;
			}
			if (played >= frames) {
				played = 0;
			}
			state = STARTED;
			thread = new Thread(this);
			thread.start();
		}
		update(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
		}
		update(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state != UNREALIZED) {
			state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
		}
		MIDletBridge.removeMediaPlayer(this);
		update(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("unrealized");
		}
		played = Math.max(0, Math.min(frames, (long) (now * format.getFrameRate() / 1000000)));
		return getMediaTime();
	}

	public synchronized long getMediaTime() {
		return format == null ? TIME_UNKNOWN : (long) (played * 1000000 / format.getFrameRate());
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		return format == null ? TIME_UNKNOWN : (long) (frames * 1000000 / format.getFrameRate());
	}

	public String getContentType() {
		return type;
	}

	/** Plays once whatever the count. */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String controlType) {
		return null;
	}

	/** The playback: from the media time on, to the audio output or at the real rate. */
	public void run() {
		Thread me = Thread.currentThread();
		SourceDataLine line = null;
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			int frameSize = format.getFrameSize();
			in.skip(played * frameSize);
			try {
				line = AudioSystem.getSourceDataLine(format);
				line.open(format);
				line.start();
			} catch (Exception e) {
				line = null;
			}
			byte[] buf = new byte[frameSize * Math.max(1, (int) format.getFrameRate() / 10)];
			int n;
			while (playing(me) && (n = in.read(buf)) > 0) {
				if (line != null) {
					line.write(buf, 0, n);
				} else {
					Thread.sleep((long) (n / frameSize * 1000 / format.getFrameRate()));
				}
				synchronized (this) {
					played += n / frameSize;
				}
			}
			if (line != null) {
				line.drain();
			}
		} catch (Exception e) {
		} finally {
			if (line != null) {
				line.close();
			}
		}
		boolean ended;
		synchronized (this) {
			ended = playing(me);
			if (ended) {
				state = PREFETCHED;
			}
		}
		if (ended) {
			update(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
		}
	}

	private synchronized boolean playing(Thread me) {
		return state == STARTED && thread == me;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private void update(String event, Object value) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, value);
		}
	}
}
