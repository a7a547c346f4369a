package unnamed;

/**
 * Plain holder; kind starts at 0 and only i and j are set here.
 */
public class ListEntry {

	public int kind = 0;
	public int i, j;
	public String str, detail;
	public MediaPlayerTask img;

	public ListEntry(int ii, int jj) {
		this.i = ii;
		this.j = jj;
	}

}
