package unnamed;

/**
 * Plain holder; kind starts at 0 and only first and last are set here.
 */
public class Link {

	public int kind = 0;
	public int first, last;
	public String url, detail;
	public MediaPlayerTask player;

	public Link(int first, int last) {
		this.first = first;
		this.last = last;
	}

}
