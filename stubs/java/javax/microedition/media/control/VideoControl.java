/*
 * Stand-in for the JSR-135 VideoControl interface: MicroEmulator 2.0.4 doesn't ship it, and the
 * camera is a device. Only what SnapshotCapture uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	void setDisplaySize(int width, int height) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
