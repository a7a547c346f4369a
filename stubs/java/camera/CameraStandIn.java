/*
 * Stand-in for the phone's camera, which MicroEmulator doesn't have. Registered at the start like
 * the emulator's file system ("--impl camera.CameraStandIn"), it sets the properties a phone with
 * a camera has (microedition.media.version, supports.video.capture), which
 * UiDrawing.supportsVideoCapture reads; the stand-in javax.microedition.media.Manager then hands
 * "capture://" locators to a CapturePlayer.
 */
package camera;

import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class CameraStandIn implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		MIDletSystemProperties.setProperty("microedition.media.version", "1.1");
		MIDletSystemProperties.setProperty("supports.video.capture", "true");
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
