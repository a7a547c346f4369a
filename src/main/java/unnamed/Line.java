package unnamed;

/**
 * One row of the room list (RoomList): its type (1 room, 3 action row, others info), text
 * and right-aligned text, and its laid-out height.
 */
public class Line {
	public int type;
	public String text;
	public String rightText;
	public int height;

	public Line(int type, String text, String rightText) {
		this.type = type;
		this.text = text;
		this.rightText = rightText;
	}
}
