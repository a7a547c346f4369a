package unnamed;

/**
 * One row of a MenuList: optional sprite icon, text, right-aligned text or suffix, submenu arrow
 * and a payload (extra code, detail such as a link).
 */
public class MenuItem {
	public int icon = -1;
	public String text;
	/** 2 draws the row as a special one. */
	public byte type;
	public String rightText;
	public int extra = -1;
	public String detail;
	public String suffix;
	public boolean arrow;
	/** Divider line under the row. */
	public boolean divided;

	public MenuItem(int icon, String text, byte type, String rightText, int extra, String detail,
			String suffix, boolean arrow) {
		this(icon, text, type, rightText, extra, detail, arrow);
		this.suffix = suffix;
	}

	public MenuItem(int icon, String text, byte type, String rightText, int extra, String detail,
			boolean divided, boolean arrow) {
		this(icon, text, type, rightText, extra, detail, arrow);
		this.divided = divided;
	}

	public MenuItem(String text, String detail, boolean divided) {
		this.text = text;
		this.detail = detail;
		this.divided = divided;
	}

	public MenuItem(int icon, String text, byte type, String rightText, int extra, String detail,
			boolean arrow) {
		this.icon = icon;
		this.text = text;
		this.type = type;
		this.rightText = rightText;
		this.extra = extra;
		this.detail = detail;
		this.arrow = arrow;
	}
}
