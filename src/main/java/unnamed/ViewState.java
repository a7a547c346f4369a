package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain holder for a view's geometry, scroll state and its optional widgets.
 */
class ViewState {

    int x;
    int y;
    int width;
    int height;
    int offset;
    int selected;
    int scroll;

    public Image image;
    public TextLabel textLabel;
    public FormField formField;
    public GradientBar gradientBar;
    public ItemList itemList;
    public TextBox textBox;
    public SelectIcon selectIcon;

}
