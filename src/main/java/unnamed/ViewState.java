package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A laid out page item: its kind (1 text, 2 button, 3 checkbox, 4 text field, 5 image, 6 select,
 * 7 link text, 8 text area), its alignment (1 centred), the form index of a button, its edges and
 * its optional widgets.
 */
class ViewState {

    int kind;
    int align;
    int formIndex;
    int left;
    int top;
    int right;
    int bottom;

    public Image image;
    public TextLabel textLabel;
    public FormField formField;
    public GradientBar gradientBar;
    public ItemList itemList;
    public TextBox textBox;
    public SelectIcon selectIcon;

}
