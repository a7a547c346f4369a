/*
 * Opens the camera, shows its viewfinder on the owner's camera form, then captures one snapshot,
 * scales it and paints it under a header band. The constructor creates, realizes and starts the
 * player. run() captures and scales the image and sets status, and its finally block releases the
 * player and shows the owner canvas again. paint() shows a text until status becomes
 * STATUS_SNAPSHOT.
 */
package unnamed;

import com.quavovia.Roshan.AppCanvas;
import com.quavovia.Roshan.UiDrawing;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class SnapshotCapture
    extends Thread {

  private AppCanvas owner;

  private VideoControl videoControl;
  private Player player;

  public byte[] snapshot = null;

  private int scaledWidth;
  private int scaledHeight = -1;

  private int headerHeight;
  /**
   * run() sets STATUS_SNAPSHOT only after snapshotImage is assigned, so paint never draws a null
   * image.
   */
  public int status = STATUS_STARTUP;

  private Image snapshotImage = null;

  private String sizeParameters;
  private int imageWidth = 0;
  private int imageHeight = 0;

  private int[] headerColors;

  private static final int STATUS_STARTUP = 1;
  public static final int STATUS_SNAPSHOT = 2;

  public SnapshotCapture(AppCanvas canvas) throws Exception {
    this.owner = canvas;

    // The header band is the title bar height plus 6 pixels, and paint draws the frame below it.
    headerHeight = AppCanvas.titleBarHeight + 6;

    // Picks the size parameters added to the JPEG encoding; null parameters make run() call
    // getSnapshot(null), the device default, as do mode 0 outside screen mode 0 and any mode
    // outside 0 to 8.
    switch (AppCanvas.getIntSetting(8)) {
      case 0:
        if (AppCanvas.screenMode == 0) {
          sizeParameters = "&width=320&height=240";
        } else {
          sizeParameters = null;
        }
        break;
      case 1:
        sizeParameters = "&width=120&height=160";
        break;
      case 2:
        sizeParameters = "&width=240&height=320";
        break;
      case 3:
        sizeParameters = "&width=288&height=352";
        break;
      case 4:
        sizeParameters = "&width=480&height=640";
        break;
      case 5:
        sizeParameters = "&width=160&height=120";
        break;
      case 6:
        sizeParameters = "&width=320&height=240";
        break;
      case 7:
        sizeParameters = "&width=352&height=288";
        break;
      case 8:
        sizeParameters = "&width=640&height=480";
        break;
    }

    try {
      if (AppCanvas.platform.indexOf("Nokia5300") != -1 ||
                 AppCanvas.platform.indexOf("Nokia6233") != -1 ||
                 AppCanvas.platform.indexOf("Nokia6085") != -1 ||
                 AppCanvas.platform.indexOf("Nokia6131") != -1 ||
                 AppCanvas.platform.indexOf("Nokia5310") != -1 ||
                 AppCanvas.platform.indexOf("Nokia3110c") != -1 ||
                 AppCanvas.platform.indexOf("Nokia6300") != -1 ||
                 AppCanvas.platform.indexOf("Nokia7390") != -1) {

        player = Manager.createPlayer("capture://image");
      } else {
        player = Manager.createPlayer("capture://video");
      }
      // The player must be realized before getControl can return its VideoControl. The control's
      // GUI item is appended to the camera form before start shows the viewfinder.
      player.realize();
      videoControl = (VideoControl) player.getControl("VideoControl");
      owner.cameraForm.append( (Item) videoControl.initDisplayMode(VideoControl.
          USE_GUI_PRIMITIVE, null));

      // Only screen mode 1 sets an explicit viewfinder size.
      if (AppCanvas.screenMode == 1) {
        if (AppCanvas.platform.indexOf("EricssonW300c") >= 0) {
          videoControl.setDisplaySize(116, 108);
        } else {
          videoControl.setDisplaySize(120, 160);
        }
      }
      player.start();
    }
    // Release the player before rethrowing
    catch (Exception e) {
      // A failed construction closes any player it opened, then rethrows with only the original
      // message.
      release();
      throw new Exception(e.getMessage());
    }
  }

  /**
   * The longer source side maps to three fifths of the matching screen side, keeping the aspect
   * ratio. A square source takes the taller branch.
   */
  private Image scaleImage(Image source) {
    imageWidth = source.getWidth();
    imageHeight = source.getHeight();
    //  Determine shrink ratio
    if (imageWidth > imageHeight) { // wider image
      // With a screen width of 240 and a 320x240 source, scaledWidth is 144 and scaledHeight is
      // 144*240/320 = 108.
      scaledWidth = (AppCanvas.screenWidth * 3) / 5;
      scaledHeight = (scaledWidth * imageHeight) / imageWidth;
    } else { // taller image
      scaledHeight = (AppCanvas.screenHeight * 3) / 5;
      scaledWidth = (scaledHeight * imageWidth) / imageHeight;
    }

    Image scaled = Image.createImage(scaledWidth, scaledHeight);

    //  Shrink the pixels
    Graphics g = scaled.getGraphics();
    for (int y = 0; y < scaledHeight; y++) {
      for (int x = 0; x < scaledWidth; x++) {
        // Each pass clips to one destination pixel and offsets the source so that pixel shows
        // source pixel (x*imageWidth/scaledWidth, y*imageHeight/scaledHeight). With the sizes
        // above, x 10 maps to source x 22, drawn at offset -12.
        g.setClip(x, y, 1, 1);
        g.drawImage(source, x - (x * imageWidth / scaledWidth),
                    y - (y * imageHeight / scaledHeight),
                    Graphics.LEFT | Graphics.TOP);
      }
    }
    // Returns an immutable copy of the mutable buffer.
    return Image.createImage(scaled);
  }

  public void run() {
    // Holds this object's lock through capture and cleanup, so other code that synchronizes on it
    // waits.
    synchronized (this) {

      try {
        // Null parameters take the device's default snapshot format; otherwise JPEG is requested
        // at the chosen size.
        if (sizeParameters == null) {
          snapshot = videoControl.getSnapshot(null);
        } else {
          snapshot = videoControl.getSnapshot("encoding=jpeg" + sizeParameters);
        }

        snapshotImage = scaleImage(Image.createImage(snapshot, 0, snapshot.length));
        status = STATUS_SNAPSHOT;
      } catch (SecurityException ex) {

        // A permission refusal shows a dialog built from string resources, and status stays
        // STATUS_STARTUP.
        owner.showDialog(UiDrawing.getStringResource(340),
                        43, UiDrawing.getStringResource(113),
                        AppCanvas.screen, 1);

      } catch (MediaException ex) {
        owner.showDialog(ex.toString(), AppCanvas.returnScreen,
                        UiDrawing.getStringResource(113),
                        AppCanvas.screen, 2);
      } finally {
        // Runs after success or failure: the camera is closed and the owner canvas is shown again.
        release();
        owner.display.setCurrent(this.owner);
      }
      // Reached only when no unchecked exception escapes, after the release and the display
      // switch.
      owner.refresh(Integer.MAX_VALUE);
    }
  }

  public void release() {
    // Close failures are ignored. The fields are cleared only when close does not throw.
    try {
      if (player != null) {
        player.close();
      }
      player = null;
      videoControl = null;
    } catch (Exception ex) {}
  }

  private void drawBackground(Graphics g) {
    headerColors = UiDrawing.interpolateColors(
        UiDrawing.getIntResource(62),
        UiDrawing.getIntResource(63), headerHeight);
    // Each header row is drawn as a full-width line in that row's entry of a color array sized by
    // headerHeight.
    for (int i = 0; i < headerHeight; i++) {
      g.setColor(headerColors[i]);
      g.drawLine(0, i, AppCanvas.screenWidth + 1, i);

    }
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                           Font.SIZE_SMALL));
    g.setColor(UiDrawing.getIntResource(64));
    // The title is centered horizontally and vertically in the header band.
    g.drawString(UiDrawing.getStringResource(277), AppCanvas.screenWidth / 2,
                 headerHeight / 2 - AppCanvas.getFontHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);

  }

  public void paint(Graphics g) {
    // The frame goes first, then the full-screen clip, header and content, with the corner dots
    // drawn last on top.
    UiDrawing.drawFrame(g, 0, headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - headerHeight);

    g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
    drawBackground(g);

    // After a failed capture, status stays STATUS_STARTUP, so this text remains.
    if (status == STATUS_STARTUP) {
      g.setColor(UiDrawing.getIntResource(48));
      g.drawString(UiDrawing.getStringResource(234), AppCanvas.screenWidth / 2,
                   AppCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2,
                   Graphics.HCENTER | Graphics.TOP);
    } else if (status == STATUS_SNAPSHOT) {
      // The snapshot is centered on the whole screen, header included.
      g.drawImage(snapshotImage, AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 2,
                  Graphics.HCENTER | Graphics.VCENTER);

    }
    // Draw border on the outside of all other controls
    UiDrawing.drawCornerDots(g, 0, headerHeight, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - headerHeight);

  }
}
