/*
 * Runs a worker thread that browses the device file system and shows one image at a time. select
 * and the scroll methods run under the object's lock and change the selection, the offsets,
 * pendingAction and currentPath. run() then does the slow file work (listing roots, listing a
 * folder or reading an image), clears the action and asks the host to repaint. paint draws either
 * the list, centred on the selected entry, or the loaded image. history keeps the opened folder
 * paths so the parent entry can step back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;

public class FileBrowser extends Thread {

	/**
	 * Rows of the current list as FileEntry objects; their icon, path and name drive paint and
	 * select, and loadRoots and loadDirectory rebuild them.
	 */
	private Vector entries = new Vector();
	private AppCanvas host;
	public static String rootPrefix = "file:///";

	/**
	 * Stack of opened folder paths whose last element is the folder now listed; with one element
	 * the list shows a root, and its parent entry leads back to the root list.
	 */
	private Vector history = new Vector();
	/**
	 * Index into entries of the centred row; reset to 0 on each folder load and kept inside the
	 * list by scrollUp and scrollDown.
	 */
	private int selected = 0;

	private static int headerHeight;
	private int lineHeight;
	private int itemHeight;
	private int contentWidth;
	private int margin;
	private int scrollY;
	private int scrollX;

	private String currentPath;

	public int viewMode;
	/**
	 * Work for run(): -1 idle, 0 list roots, 1 list currentPath, 2 load currentPath as an image.
	 * An int field starts at 0, so the first pass lists the roots.
	 */
	public int pendingAction;

	public byte[] imageData;
	public Image image;
	public String message = null;

	public FileBrowser(AppCanvas host) {
		this.host = host;
		lineHeight = AppCanvas.screenGraphics.getFont().getHeight();
		headerHeight = AppCanvas.titleBarHeight + 6;

		itemHeight = AppCanvas.boldFont.getHeight() + 4;
		// The strip of one lineHeight to the right of contentWidth holds the scroll arrows.
		contentWidth = AppCanvas.screenWidth - lineHeight;
		margin = 4;

		viewMode = 0;

		message = UiDrawing.getStringResource(234);

	}

	public void loadRoots() {
		try {
			Enumeration roots = FileSystemRegistry.listRoots();
			entries.removeAllElements();
			while (roots.hasMoreElements()) {
				String root = (String) roots.nextElement();
				// Only root names shorter than 5 characters are listed, and each root string
				// serves as both path and name.
				if (root.length() < 5) {
					entries
							.addElement(new FileEntry(32, 0,
									root, root));
				}
			}
		} catch (SecurityException ex) {
			// A SecurityException, such as refused file access, gets its own dialog text; any
			// other failure gets the generic one.
			host.showDialog(UiDrawing.getStringResource(26), AppCanvas.returnScreen,
					UiDrawing.getStringResource(113), AppCanvas.screen, 2);
		} catch (Exception ex) {
			host.showDialog(
					UiDrawing.getStringResource(308),
					AppCanvas.returnScreen, UiDrawing.getStringResource(113), AppCanvas.screen,
					2);
		}

	}

	/**
	 * Rejects files over 150 * 1024 = 153600 bytes before reading any bytes. Every failure, that
	 * limit included, is rethrown as a plain Exception with only the original message, which run()
	 * shows in place of the image.
	 */
	public byte[] readFile(String path) throws Exception {
		InputStream is = null;
		FileConnection connection = null;
		ByteArrayOutputStream bos = null;
		try {
			connection = (FileConnection) Connector.open(rootPrefix + path,
					Connector.READ);
			int size = (int) connection.fileSize();

			if (size > 150 * 1024) {
				throw new Exception(UiDrawing.getStringResource(121));
			}
			is = connection.openInputStream();
			bos = new ByteArrayOutputStream();

			int value;
			while ((value = is.read()) != -1)
				bos.write(value);

			return bos.toByteArray();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			// The three resources are closed on success and on failure alike, and errors while
			// closing are ignored so they cannot replace the result or the first exception.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}

			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ee) {
				}

			}

		}
	}

	/**
	 * Child paths are inputDir + name. If opening or listing fails, the old entries stay and the
	 * exception text is shown in a dialog.
	 */
	public void loadDirectory(String inputDir) {
		selected = 0;

		FileConnection connection = null;
		try {

			connection = (FileConnection) Connector.open(rootPrefix + inputDir,
					Connector.READ);
			Enumeration names = connection.list();
			entries.removeAllElements();
			// Only null versus non-null matters here: null makes select return to the root list,
			// anything else makes it pop history.
			if (history.size() == 1) {
				entries.addElement(new FileEntry(36, 0, null,
						"..."));
			} else {
				entries.addElement(new FileEntry(36, 0,
						history.elementAt(history.size() - 1).toString(),
						"..."));
			}
			while (names.hasMoreElements()) {

				String fName = (String) names.nextElement();

				int icon = iconFor(fName);
				entries.addElement(new FileEntry(icon, 0,
						inputDir + fName, fName));
			}
		} catch (Exception ex) {
			host.showDialog(ex.toString(), AppCanvas.returnScreen, UiDrawing
					.getStringResource(113), AppCanvas.screen, 2);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private int[] gradient;

	/**
	 * The gradient has one colour per pixel row across the lineHeight-tall bar, and it is
	 * recomputed on every paint.
	 */
	private void drawTitleBar(Graphics g, String text) {
		gradient = UiDrawing.interpolateColors(UiDrawing.getIntResource(62), UiDrawing
				.getIntResource(63), lineHeight);
		for (int y = 0; y < lineHeight; y++) {
			g.setColor(gradient[y]);
			g.drawLine(0, y, AppCanvas.screenWidth + 1, y);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(UiDrawing.getIntResource(64));
		g.drawString(text, AppCanvas.screenWidth / 2, lineHeight / 2 - AppCanvas.getFontHeight(g)
				/ 2, Graphics.HCENTER | Graphics.TOP);
	}

	public void paint(Graphics g) {

		UiDrawing.drawFrame(g, 0, 0, 2, AppCanvas.screenWidth, AppCanvas.screenHeight);

		g.setClip(2, 2, AppCanvas.screenWidth - 4, AppCanvas.screenHeight - 4);

		g.setColor(UiDrawing.getIntResource(47));

		// The selected row sits in a highlighted box centred vertically; earlier rows stack upward
		// and later rows downward, lineHeight apart, each with its name cut to fit beside its
		// icon.
		if (viewMode == 0 && entries.size() > 0) {
			int y = AppCanvas.screenHeight / 2 - itemHeight / 2;
			int selectedY = y;

			UiDrawing.fillBorderedRect(g, margin - 2, contentWidth + 2, y, y + itemHeight,
					UiDrawing.getIntResource(66), UiDrawing.getIntResource(67), UiDrawing
							.getIntResource(68));
			UiDrawing.drawSpriteCell(g, ((FileEntry) entries.elementAt(selected)).icon,
					margin, AppCanvas.screenHeight / 2 - 6, Graphics.LEFT | Graphics.TOP);
			g.setFont(AppCanvas.boldFont);
			g.setColor(UiDrawing.getIntResource(65));
			g.drawString(AppCanvas.truncateToWidth(((FileEntry) entries.elementAt(selected)).name,
					contentWidth - 2 * margin - 12, g), 2 * margin + 12,
					AppCanvas.screenHeight / 2 - g.getFont().getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);
			g.setFont(AppCanvas.screenGraphics.getFont());
			g.setColor(UiDrawing.getIntResource(47));

			if (selected > 0) {
				for (int i = selected - 1; i >= 0; i--) {
					y -= lineHeight;
					UiDrawing.drawSpriteCell(g, ((FileEntry) entries.elementAt(i)).icon,
							margin, y, Graphics.LEFT | Graphics.TOP);
					g.drawString(AppCanvas.truncateToWidth(((FileEntry) entries.elementAt(i)).name,
							contentWidth - 2 * margin - 12, g), 2 * margin + 12,
							y, Graphics.LEFT | Graphics.TOP);
					// Stops at the first row at or above lineHeight. Example: lineHeight 16 and
					// box top 150 draw rows at 134, 118 … 6.
					if (y <= lineHeight)
						break;
				}
				UiDrawing.drawScrollUpIcon(g, AppCanvas.screenWidth - lineHeight / 2 - margin, selectedY
						- 4);
			}

			int y2 = AppCanvas.screenHeight / 2 + itemHeight / 2;
			if (selected < entries.size() - 1) {
				for (int i = selected + 1; i < entries.size(); i++) {
					UiDrawing.drawSpriteCell(g, ((FileEntry) entries.elementAt(i)).icon,
							margin, y2, Graphics.LEFT | Graphics.TOP);
					g.drawString(AppCanvas.truncateToWidth(((FileEntry) entries.elementAt(i)).name,
							contentWidth - 2 * margin - 12, g), 2 * margin + 12,
							y2, Graphics.LEFT | Graphics.TOP);
					// Checked before advancing, so the last drawn row is the first whose top
					// reaches screenHeight - lineHeight.
					if (y2 >= AppCanvas.screenHeight - lineHeight)
						break;
					y2 += lineHeight;
				}
				UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - lineHeight / 2 - margin,
						AppCanvas.screenHeight / 2 + itemHeight / 2 + 4);
			}

			drawTitleBar(g, UiDrawing.getStringResource(272));
		} else if (viewMode == 1) {
			// Without image data, the constructor's message or the last load error is centred
			// instead.
			if (imageData != null) {
				g.drawImage(image, -scrollX, lineHeight - scrollY,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(UiDrawing.getIntResource(48));
				g.drawString(message, AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 2
						- (g.getFont().getHeight() + 4) / 2, Graphics.HCENTER
						| Graphics.TOP);
			}
			drawTitleBar(g, UiDrawing.getStringResource(277));
			if (imageData != null) {
				if (scrollY != 0) {
					UiDrawing.drawScrollUpIcon(g, contentWidth + lineHeight / 2,
							lineHeight + 4);
				}

				// The visible height screenHeight - 2 * lineHeight matches scrollDown, so this
				// arrow shows exactly while scrollDown can still move.
				if (scrollY + AppCanvas.screenHeight - 2 * lineHeight < image.getHeight()) {
					UiDrawing.drawScrollDownIcon(g, AppCanvas.screenWidth - lineHeight / 2,
							AppCanvas.screenHeight - 2 * lineHeight);
				}

				if (scrollX > 0) {
					UiDrawing.drawScrollLeftIcon(g, true, 2, AppCanvas.screenHeight - 2 * lineHeight
							+ 6);
				}

				if (scrollX + contentWidth < image.getWidth()) {
					UiDrawing.drawScrollRightIcon(g, true, contentWidth, AppCanvas.screenHeight - 2
							* lineHeight + 6);
				}
			}
		}

		UiDrawing.drawCornerDots(g, 0, headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight
				- headerHeight);

	}

	/**
	 * Matching ignores case and runs in this order: a trailing '/' gives 32, the folder code that
	 * roots use too; .mp3 gives 34; the four image endings give 33, which select opens as images;
	 * '...' gives 36; anything else gives 35.
	 */
	public int iconFor(String fileName) {
		String toTest = fileName.toLowerCase();

		if (toTest.endsWith("/")) {
			return 32;
		}

		if (toTest.endsWith(".mp3")) {
			return 34;
		}

		if (toTest.endsWith(".gif") || toTest.endsWith(".jpeg")
				|| toTest.endsWith(".jpg") || toTest.endsWith(".png")) {
			return 33;
		}

		if (toTest.endsWith("...")) {
			return 36;
		}

		return 35;
	}

	public void scrollDown() {
		synchronized (this) {
			if (viewMode == 0) {
				if (selected < entries.size() - 1) {
					selected++;
				}
			} else if (viewMode == 1) {
				// viewBottom is the image row at the bottom of the view. Steps are 20 px, but the
				// last is shortened. Example: image 300 tall, view 200, scrollY 90, so viewBottom
				// is 290 and scrollY ends at 100.
				int viewBottom = scrollY + AppCanvas.screenHeight - 2 * lineHeight;
				if (image != null && image.getHeight() > viewBottom) {
					if (image.getHeight() - viewBottom < 20) {
						scrollY += image.getHeight() - viewBottom;
					} else {
						scrollY += 20;
					}
				}

			}
		}
	}

	/**
	 * The image step is clamped at the top, so scrollY 15 becomes 0, not -5.
	 */
	public void scrollUp() {
		synchronized (this) {
			if (viewMode == 0) {
				if (selected > 0) {
					selected--;
				}
			} else if (viewMode == 1) {
				if (scrollY > 0) {
					if (scrollY > 20) {
						scrollY -= 20;
					} else {
						scrollY = 0;
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the image view actually moved.
	 */
	public boolean scrollLeft() {
		synchronized (this) {
			if (viewMode == 1) {
				if (scrollX > 0) {
					if (scrollX > 20) {
						scrollX -= 20;
					} else {
						scrollX = 0;
					}
					return true;
				}
			}
			return false;
		}
	}

	public boolean scrollRight() {
		synchronized (this) {
			if (viewMode == 1) {
				if (image != null && scrollX + contentWidth < image.getWidth()) {
					// The last step is shortened to line up the right edges. Example: width 250,
					// contentWidth 220 and scrollX 20 leave 10 px, so scrollX becomes 30.
					if (image.getWidth() - scrollX - contentWidth > 20) {
						scrollX += 20;
					} else {
						scrollX += image.getWidth() - scrollX - contentWidth;
					}
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A folder is pushed onto history and listed. The parent entry either goes back to the roots
	 * or pops history and relists the new last path. An image switches to the image view and is
	 * loaded. Other icons set no new action.
	 */
	public void select() {
		synchronized (this) {
			if (entries.size() == 0) {
				host.showDialog(UiDrawing.getStringResource(308), 43,
						UiDrawing.getStringResource(144), AppCanvas.screen, 1);
				host.refresh(Integer.MAX_VALUE);
				return;
			}
			int icon = ((FileEntry) entries.elementAt(selected)).icon;

			if (icon == 32) {
				currentPath = ((FileEntry) entries.elementAt(selected)).path;
				history.addElement(currentPath);
				pendingAction = 1;
			} else if (icon == 36) {
				if (((FileEntry) entries.elementAt(selected)).path == null) {
					pendingAction = 0;
				} else {
					history.removeElementAt(history.size() - 1);
					currentPath = history.elementAt(history.size() - 1).toString();
					pendingAction = 1;
				}
			} else if (icon == 33) {
				
				System.out.println("here0");
				viewMode = 1;
				pendingAction = 2;
				
				currentPath = ((FileEntry) entries.elementAt(selected)).path;
				System.out.println("here01");
			}
			// Wakes a run() that is blocked in wait at once, instead of after its 30 s timeout.
			try {
				this.notify();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each pass runs the pending action, resets it to -1 unless select() set a newer one (another
	 * action or path) meanwhile, and repaints. When idle it waits up to 30 s or until select()
	 * notifies.
	 */
	public void run() {
		while (true) {
			// Captured before the work so that the checks after it can tell whether a selection
			// made during the load set a newer action.
			String path = currentPath;
			if (pendingAction == 0) {
				history.removeAllElements();
				loadRoots();
				synchronized (this) {
					if (pendingAction == 0) {
						pendingAction = -1;
					}
				}
			} else if (pendingAction == 1) {
				loadDirectory(path);
				synchronized (this) {
					if (pendingAction == 1 && currentPath.equals(path)) {
						pendingAction = -1;
					}
				}
			} else if (pendingAction == 2) {
				try {
					imageData = readFile(path);
					image = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) {
					// no usable image: show the message instead of stale or missing data, or the
					// exception's name when it has no message
					imageData = null;
					message = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				
				System.out.println("here4");
				synchronized (this) {
					if (pendingAction == 2 && currentPath.equals(path)) {
						pendingAction = -1;
					}
				}
				// A new image, or a failed load, always starts at the top-left corner.
				scrollY = 0;
				scrollX = 0;
			} else {
				synchronized (this) {
					try {
						// checked again under the lock, so a select() just before is not missed
						if (pendingAction == -1) {
							this.wait(30000);
						}
					} catch (Exception e) {
					}

				}

			}
			host.refresh(Integer.MAX_VALUE);
		}
	}

}
