package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Entry of a form screen (ItemListScreen). The text constructors set value, type and key; the
 * choice constructor sets items, option, width and savedOption and leaves value, displayText and
 * key null. hasCheckbox is read only for checkbox rows (type 6), which draw their box and take
 * focus only when it is set.
 */
public class FormEntry
{
    public int savedOption,
        type;

    public boolean hasCheckbox,
        expanded;

    public int option,
        width;

    public String value,
        displayText,
        key;

    public Image icon;

    public Token[] items;

    // text entry
    public FormEntry(boolean hasCheckbox, String value, int type, String key)
    {
        this.hasCheckbox = hasCheckbox;
        this.value = value;
        this.type = type;
        this.key = key;

        // displayText starts equal to value but is a separate field, so it can be replaced
        // without changing value.
        this.displayText = this.value;
    }

    // text entry with expanded flag
    public FormEntry(boolean hasCheckbox, boolean expanded, String value,
        int type, String key)
    {
        this.hasCheckbox = hasCheckbox;
        this.value = value;
        this.type = type;
        this.key = key;
        this.expanded = expanded;

        this.displayText = this.value;
    }

    // choice entry
    public FormEntry(boolean hasCheckbox, int type, int option, int savedOption,
        Token[] items, boolean expanded, int width)
    {
        this.hasCheckbox = hasCheckbox;
        this.type = type;
        this.option = option;
        this.items = items;
        this.expanded = expanded;
        this.width = width;
        this.savedOption = savedOption;
    }
}
