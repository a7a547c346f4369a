/*
 * Starts a fresh emulator and checks the first screen: screen 54, a form of type 54 whose item
 * keys include string resources 305 and 181, and whose first key is a prefix of resource 228.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The MIDlet starts in the emulator and shows the first-run connection screen. */
public class StartTest {
	@Test
	public void firstRunShowsConnectionWelcome() throws Exception {
		AppCanvas canvas = Emulator.start();
		assertNotNull(canvas);
		assertEquals(54, AppCanvas.screen);
		Emulator.paint(canvas);
		assertEquals(54, canvas.form.type);
		Vector captions = new Vector();
		for (int i = 0; i < canvas.form.getItemCount(); i++) {
			// String.valueOf turns each key into text, so that it can be compared with the string
			// resources.
			captions.addElement(String.valueOf(canvas.form.getItemKey(i)));
		}
		assertTrue(captions.contains(UiDrawing.getStringResource(305)));
		assertTrue(captions.contains(UiDrawing.getStringResource(181)));
		assertTrue(UiDrawing.getStringResource(228).startsWith((String) captions.elementAt(0)));
	}
}
