package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Entry for a list. The text constructors set label, type and hint; the choice constructor sets
 * items, option, width and savedOption and leaves label, text and hint null.
 */
public class FormEntry
{
    public int savedOption,
        type;

    public boolean selected,
        expanded;

    public int option,
        width;

    public String label,
        text,
        hint;

    public Image icon;

    public Token[] items;

    // text entry
    public FormEntry(boolean selected, String text, int type, String hint)
    {
        this.selected = selected;
        this.label = text;
        this.type = type;
        this.hint = hint;

        // text starts equal to label but is a separate field, so it can be replaced without
        // changing label.
        this.text = this.label;
    }

    // text entry with expanded flag
    public FormEntry(boolean selected, boolean expanded, String text,
        int type, String hint)
    {
        this.selected = selected;
        this.label = text;
        this.type = type;
        this.hint = hint;
        this.expanded = expanded;

        this.text = this.label;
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
