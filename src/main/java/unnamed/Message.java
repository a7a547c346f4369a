package unnamed;

import java.util.Vector;

public class Message
{
    public String sender = null;
    public byte type = 0;

    public long timestamp = 0L;

    public String text;

    public Vector attachments = null;

    public int count = 0;

    /**
     * Never null, unlike attachments, which stays null until assigned.
     */
    public Vector replies = new Vector();

    public Message(String sender, int time, byte type)
    {
        this.sender = sender;
        this.timestamp = MessageList.elapsedTime(time);
        this.type = type;
    }
}
