/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, placed ahead of the
 * emulator's on the classpath (target/classes comes before the jars). The emulator has no camera:
 * this Manager hands the "capture://" locators to the camera stand-in (camera.CapturePlayer) and
 * does everything else the way the emulator's Manager does: other locators get no player, streams
 * go to the emulator's audio players, tones to its tone generator. The phone's audio output: an
 * "http://" locator (a page's audio link) goes to the audio stand-in (audio.SoundPlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import camera.CapturePlayer;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static PCTone pcTone;

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			Player player = new CapturePlayer(locator);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (locator != null && locator.startsWith("http://")) {
			return audio.SoundPlayer.create(locator);
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (pcTone == null) {
			pcTone = new PCTone();
		}
		pcTone.play(note, duration, volume);
	}
}
