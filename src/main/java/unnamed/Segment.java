package unnamed;

/**
 * A laid-out run of a feed entry: kind 1 text, 2 link text, 3 time label, at x/y in the entry.
 */
public class Segment {
	public int kind;
	public String text;
	public int x;
	public int y;

	public Segment(int kind, String text) {
		this.kind = kind;
		this.text = text;
	}
}
