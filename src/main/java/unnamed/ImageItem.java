/*
 * Plain data holder grouping a title, subtitle, hint text and icon; the no-argument constructor
 * leaves all four null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageItem
{
  public String  title;
  public String  hint;
  public Image icon;
  public String  subtitle;

  public ImageItem() {}

  public ImageItem(String title, String subtitle, String hint, Image icon)
  {
    this.title = title;
    this.subtitle = subtitle;
    this.hint = hint;
    this.icon = icon;
  }
}
