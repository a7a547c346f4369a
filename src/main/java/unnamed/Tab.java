/*
 * Pairs a kind number with a ChatLines object and a flag whose getter and setter synchronize on
 * the tab.
 */
package unnamed;

public class Tab
{
  public int  kind;
  public ChatLines chat;
  private boolean flagged = false;

  public Tab(int kind, ChatLines chat)
  {
    this.kind = kind;
    this.chat = chat;
  }

  public synchronized boolean isFlagged()
  {
    return flagged;
  }

  public synchronized void setFlagged(boolean flagged)
  {
    this.flagged = flagged;
  }
}
