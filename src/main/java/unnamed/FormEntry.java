package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Entry for a list. The text constructors set value, type and key; the choice constructor sets
 * items, option, width and savedOption and leaves value, displayText and key null.
 */
public class FormEntry
{
    public int savedOption,
        type;

    public boolean selected,
        expanded;

    public int option,
        width;

    public String value,
        displayText,
        key;

    public Image icon;

    public Token[] items;

    // text entry
    public FormEntry(boolean selected, String value, int type, String key)
    {
        this.selected = selected;
        this.value = value;
        this.type = type;
        this.key = key;

        // displayText starts equal to value but is a separate field, so it can be replaced
        // without changing value.
        this.displayText = this.value;
    }

    // text entry with expanded flag
    public FormEntry(boolean selected, boolean expanded, String value,
        int type, String key)
    {
        this.selected = selected;
        this.value = value;
        this.type = type;
        this.key = key;
        this.expanded = expanded;

        this.displayText = this.value;
    }

    // choice entry
    public FormEntry(boolean selected, int type, int option, int savedOption,
        Token[] items, boolean expanded, int width)
    {
        this.selected = selected;
        this.type = type;
        this.option = option;
        this.items = items;
        this.expanded = expanded;
        this.width = width;
        this.savedOption = savedOption;
    }
}
