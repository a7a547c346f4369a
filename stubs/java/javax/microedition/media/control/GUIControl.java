/*
 * Stand-in for the JSR-135 GUIControl interface: MicroEmulator 2.0.4 doesn't ship it, and the
 * camera is a device. Only what SnapshotCapture uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
