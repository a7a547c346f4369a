package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Creates and starts a player for a media URL on its own thread.
 */
public class MediaPlayerTask
    implements Runnable {

  public String url;
  public PageView listener;
  public int mediaType;
  private Player player;
  private volatile Thread thread = null;

  public MediaPlayerTask(String url, PageView view) {
    this.url = url;
    this.listener = view;
    // Suffix checks are case-sensitive; anything not ending in .mid or .mp3 is type 1.
    if (this.url.endsWith(".mid")) {
      mediaType = 2;
    } else if (this.url.endsWith(".mp3")) {
      mediaType = 3;
    } else {
      mediaType = 1;
    }
  }

  public void start() {
    // At most one worker at a time; run() clears the field so start() works again.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void run() {
    Thread me = Thread.currentThread();

    if (me == this.thread) {
      try {
        // The player is created once; later runs restart the same player unless it is unrealized.
        if (player == null ||
            player.getState() == Player.UNREALIZED) {
          listener.start(true);
          Thread.sleep(5000);
          player = Manager.createPlayer(url);
          listener.stop();
        }
        player.start();
      } catch (Exception e) {
        // No player (unreachable or unsupported media): the view leaves its loading state.
        listener.stop();
      }
    }
    this.thread = null;
  }
}
