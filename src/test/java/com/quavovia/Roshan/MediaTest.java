package com.quavovia.Roshan;

import static com.quavovia.Roshan.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FileBrowser;
import unnamed.FileEntry;
import unnamed.ItemListScreen;
import unnamed.MenuList;
import unnamed.PageView;
import unnamed.SnapshotCapture;

/**
 * Files and camera, signed in to the gateway stand-in: browse a folder the test makes in the
 * phone's file system (MicroEmulator's root c/, in a home of the test's own), send a picture, take
 * a photo and send it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
	static AppCanvas c;
	/**
	 * The trailing slash matters because the browser lists folders with one, so this is both a row
	 * name for open and part of the path given to readFile.
	 */
	static final String FOLDER = "roshan-media-test/";
	static File dir;
	static byte[] picture;

	@BeforeClass
	public static void setUp() throws Exception {
		// the phone's roots c/ and e/, in a home of this run's own (MicroEmulator reads user.home)
		File home = java.nio.file.Files.createTempDirectory("roshan-home").toFile();
		// Must be set before start, because MicroEmulator finds its file system roots from
		// user.home.
		System.setProperty("user.home", home.getPath());
		dir = new File(home, ".microemulator/filesystem/c/" + FOLDER);
		// Creates the test folder and its empty subfolder in one call; a1 checks that the empty
		// subfolder lists only the "..." row.
		new File(dir, "empty").mkdirs();
		// Root e/ exists only so the browser lists two roots, c/ and e/.
		new File(home, ".microemulator/filesystem/e").mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", png);
		picture = png.toByteArray();
		write("pic.PNG", picture);
		// One byte more than the 150 KiB file that b1 reads in full, so a1 expects the browser to
		// refuse this one.
		write("big.jpg", new byte[150 * 1024 + 1]);
		write("song.mp3", new byte[10]);
		write("note.txt", new byte[10]);
		startGateway();
		c = start();
		signIn(c, "mina", false);
	}

	@AfterClass
	public static void tearDown() {
		// The folder is deleted last, once its files and the empty subfolder are gone.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
	}

	static void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	/**
	 * Always looks the field up on FileBrowser, so o must be a FileBrowser.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = FileBrowser.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The rows the browser lists: name and icon. */
	static Vector rows() throws Exception {
		Vector entries = (Vector) field(c.fileBrowser, "entries");
		Vector rows = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			FileEntry e = (FileEntry) entries.elementAt(i);
			rows.addElement(e.name + " " + e.icon);
		}
		return rows;
	}

	/** Moves to the row named name and presses fire, then waits for the browser's work. */
	static void open(String name) throws Exception {
		Vector rows = rows();
		int i = 0;
		// The added space stops a name from matching a longer row that starts with it; a missing
		// name runs past the end and throws.
		while (!((String) rows.elementAt(i)).startsWith(name + " ")) {
			i++;
		}
		// Steps one key at a time from the browser's selected row towards row i; for example, from
		// row 0 to row 3 it presses DOWN three times.
		for (int k = ((Integer) field(c.fileBrowser, "selected")).intValue(); k != i; k += k < i ? 1 : -1) {
			key(c, k < i ? Canvas.DOWN : Canvas.UP);
		}
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> c.fileBrowser.pendingAction == -1));
	}

	/** Fire on a picture or photo, then Send; waits for the page the gateway names. */
	static void send(String title) throws Exception {
		// The first FIRE opens the picture's popup, and the second picks its first item, which is
		// checked to be Send.
		key(c, Canvas.FIRE);
		MenuList menu = (MenuList) c.popups.lastElement();
		assertEquals(UiDrawing.getStringResource(362), menu.getItemText(0));
		key(c, Canvas.FIRE);
		assertTrue(waitFor(() -> AppCanvas.screen == 48 && title.equals(PageView.title)));
	}

	static byte[] stored(int id) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + httpPort + "/media/" + id + "/file.png").openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void a1_browsesTheFilesAndOpensAPicture() throws Exception {
		key(c, -6);
		choose(c, 360);
		assertEquals(AppCanvas.SCREEN_FILES, AppCanvas.screen);
		assertTrue(waitFor(() -> c.fileBrowser.pendingAction == -1));
		assertEquals("[c/ 32, e/ 32]", rows().toString());
		open("c/");
		open(FOLDER);
		Vector rows = rows();
		// The "..." row comes first; it is removed before sorting because the order of the other
		// rows is not checked.
		assertEquals("... 36", rows.elementAt(0));
		rows.removeElementAt(0);
		java.util.Collections.sort(rows);
		assertEquals("[big.jpg 33, empty/ 32, note.txt 35, pic.PNG 33, song.mp3 34]", rows.toString());
		open("empty/");
		assertEquals("[... 36]", rows().toString());
		open("...");
		open("song.mp3");
		assertEquals(0, c.fileBrowser.viewMode);

		open("pic.PNG");
		assertEquals(1, c.fileBrowser.viewMode);
		assertEquals(400, c.fileBrowser.image.getWidth());
		// the picture's file is closed once read (Linux lists a process's open files in /proc)
		File[] open = new File("/proc/self/fd").listFiles();
		for (int i = 0; open != null && i < open.length; i++) {
			assertFalse(open[i].getCanonicalPath().endsWith("pic.PNG"));
		}
		key(c, Canvas.DOWN);
		key(c, Canvas.RIGHT);
		// One DOWN and one RIGHT each scroll the picture view by 20.
		assertEquals(20, ((Integer) field(c.fileBrowser, "scrollY")).intValue());
		assertEquals(20, ((Integer) field(c.fileBrowser, "scrollX")).intValue());
		key(c, -7);
		assertEquals(0, c.fileBrowser.viewMode);

		open("big.jpg");
		assertNull(c.fileBrowser.imageData);
		assertEquals(UiDrawing.getStringResource(121), c.fileBrowser.message);
		// FIRE on a refused file opens no popup.
		key(c, Canvas.FIRE);
		assertEquals(0, c.popups.size());
		key(c, -7);
	}

	@Test
	public void a2_sendsTheOpenedPicture() throws Exception {
		open("pic.PNG");
		send("Picture 1");
		assertArrayEquals(picture, stored(1));
	}

	@Test
	public void a3_takesAPhotoAtSetting8AndSendsIt() throws Exception {
		// Back from the sent page lands on the files screen still in picture view; two more
		// soft-key presses reach the main screen.
		key(c, -7);
		assertTrue(waitFor(() -> AppCanvas.screen == AppCanvas.SCREEN_FILES));
		assertEquals(1, c.fileBrowser.viewMode);
		key(c, -7);
		key(c, -7);
		assertEquals(10, AppCanvas.screen);
		// Setting 8 set to 8 gives 640 by 480, as b2's table shows.
		AppCanvas.setIntSetting(8, 8);
		key(c, -6);
		choose(c, 361);
		assertEquals(AppCanvas.SCREEN_CAMERA, AppCanvas.screen);
		assertTrue(waitFor(() -> c.display.getCurrent() == c.cameraForm));
		assertEquals(1, c.cameraForm.size());
		// Calls the capture command directly, then waits for a snapshot with status 2 and for the
		// canvas to show again.
		c.commandAction(c.captureCommand, c.cameraForm);
		assertTrue(waitFor(() -> c.camera.status == 2 && c.display.getCurrent() == c));
		Image photo = Image.createImage(c.camera.snapshot, 0, c.camera.snapshot.length);
		assertEquals(640, photo.getWidth());
		assertEquals(480, photo.getHeight());
		send("Picture 2");
		assertArrayEquals(c.camera.snapshot, stored(2));
	}

	@Test
	public void b1_fileTypeAndSizeRules() throws Exception {
		FileBrowser files = c.fileBrowser;
		assertEquals(32, files.iconFor("Photos/"));
		assertEquals(34, files.iconFor("a.MP3"));
		String[] pictures = { "a.gif", "b.JPEG", "c.jpg", "d.Png" };
		for (int i = 0; i < pictures.length; i++) {
			assertEquals(33, files.iconFor(pictures[i]));
		}
		assertEquals(36, files.iconFor("..."));
		// Only the last extension counts, and the checks above show that letter case is ignored.
		assertEquals(35, files.iconFor("e.png.txt"));
		write("limit.jpg", new byte[150 * 1024]);
		assertEquals(150 * 1024, files.readFile("c/" + FOLDER + "limit.jpg").length);
	}

	@Test
	public void b2_photoSizeTableOfSetting8() throws Exception {
		// setting, width, height; -1 (never set) leaves the size to the camera, in its own format
		int[][] table = { { -1, 320, 240 }, { 0, 320, 240 }, { 1, 120, 160 }, { 2, 240, 320 }, { 3, 288, 352 },
				{ 4, 480, 640 }, { 5, 160, 120 }, { 6, 320, 240 }, { 7, 352, 288 }, { 8, 640, 480 } };
		for (int i = 0; i < table.length; i++) {
			AppCanvas.setIntSetting(8, table[i][0]);
			// Each row gets a new form and camera, and run is called on the test thread, so each
			// snapshot is complete before it is checked.
			c.cameraForm = new javax.microedition.lcdui.Form("");
			SnapshotCapture camera = new SnapshotCapture(c);
			camera.run();
			Image photo = Image.createImage(camera.snapshot, 0, camera.snapshot.length);
			assertEquals(table[i][1], photo.getWidth());
			assertEquals(table[i][2], photo.getHeight());
			// The first byte of the snapshot differs between -1 and the set sizes, which shows the
			// format changes when the size is left to the camera.
			assertEquals(table[i][0] == -1 ? 0x89 : 0xFF, camera.snapshot[0] & 0xFF);
		}
	}
}
