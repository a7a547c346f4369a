/*
 * Holds one message's sender, type and timestamp, plus segments, height and links, which are
 * filled in after construction.
 */
package unnamed;

import java.util.Vector;

public class Message
{
    public String sender = null;
    public byte type = 0;

    public long timestamp = 0L;

    public String timeLabel;

    public Vector segments = null;

    public int height = 0;

    /**
     * Never null, unlike segments, which stays null until assigned.
     */
    public Vector links = new Vector();

    public Message(String sender, int age, byte type)
    {
        this.sender = sender;
        // timestamp is what MessageList.elapsedTime returns for age.
        this.timestamp = MessageList.elapsedTime(age);
        this.type = type;
    }
}
