/*
 * Pairs an id and name; size and count stay 0 until assigned.
 */
package unnamed;

public class MediaInfo {
  public int size;
  public int id;
  public String name;
  public int count;

  public MediaInfo(int id, String name) {
    this.id = id;
    this.name = name;
  }
}
