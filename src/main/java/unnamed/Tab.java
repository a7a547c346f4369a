package unnamed;

public class Tab
{
  public int  index;
  public ChatLines item;
  private boolean flagged = false;

  public Tab(int index, ChatLines item)
  {
    this.index = index;
    this.item = item;
  }

  /**
   * Synchronized access makes a change made on one thread visible to the others.
   */
  public synchronized boolean isFlagged()
  {
    return flagged;
  }

  public synchronized void setFlagged(boolean b)
  {
    flagged = b;
  }
}
