package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Entry for a list. The text constructors set label, type and hint; the choice constructor sets
 * items, count, index and order and leaves label, text and hint null.
 */
public class FormEntry
{
    public int order,
        type;

    public boolean selected,
        expanded;

    public int count,
        index;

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
    public FormEntry(boolean selected, int type, int count, int order,
        Token[] items, boolean expanded, int index)
    {
        this.selected = selected;
        this.type = type;
        this.count = count;
        this.items = items;
        this.expanded = expanded;
        this.index = index;
        this.order = order;
    }
}
