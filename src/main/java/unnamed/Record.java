/*
 * Plain data holder with two field groups: one constructor fills kind, level, title, priority and
 * text, the other kind, type, name, url, body, count and id. Fields that a constructor skips keep
 * their defaults, with count at 0.
 */
package unnamed;

public class Record {

    public byte kind;
    public byte type;
    public byte level;
    public byte priority;
    public String name;
    public String url;
    public String body;
    public String text;
    public String title;
    public int count = 0;
    public short id;

    public Record(byte kind, byte level, String title, byte priority, String text) {
        this.kind = kind;
        this.level = level;
        this.title = title;
        this.priority = priority;
        this.text = text;
    }

    public Record(byte kind, byte type, String name, String url, String body, int count, short id) {
        this.kind = kind;
        this.type = type;
        this.name = name;
        this.url = url;
        this.body = body;
        this.count = count;
        this.id = id;
    }

    public Record() { }

}
