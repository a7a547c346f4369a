package unnamed;

/**
 * A row of the file browser: its icon, a spare int, the full path (null for ".." at a root)
 * and the shown name.
 */
public class FileEntry {
	public int icon;
	public int flags;
	public String path;
	public String name;

	public FileEntry(int icon, int flags, String path, String name) {
		this.icon = icon;
		this.flags = flags;
		this.path = path;
		this.name = name;
	}
}
