package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A packet is a collection of TypedValues
 **/
public class Packet
{
	public short id;
	protected short version;
	
	/**
	 * Keyed by Short tag, so adding a field with an existing tag replaces it. Write order follows
	 * Hashtable enumeration, not insertion order.
	 */
	protected Hashtable fields = new Hashtable();	
	
	public Packet()
	{
	}
	
	public Packet(short id)
	{
		this.id = id;
	}
		
	
	/**
	 * @return The id for this packet 
	 **/
	public short getId()
	{
		return id;
	}
	
	public short getVersion()
	{
		return version;
	}
	
	public void setVersion(short version)
	{
		this.version = version;
	}
	
	/**
	 * Get the TypedValue for the specified tag
	 * @param tag The tag for the field being requested
	 * @return The TypedValue stored for the given tag (null if not found)
	 **/
	public TypedValue getField(short tag)
	{
		return (TypedValue) fields.get(new Short(tag));
	}
	
	public void addField(TypedValue field)
	{
		fields.put(new Short(field.getTag()), field);
	}
	
	/**
	 * Get the byte value for the specified tag
	 * @param tag The tag for the field being requested
	 * @return The byte value of the field stored for the given tag (null if not found)
	 **/
	public Byte getByteField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.getByte());
	}
	
	public Short getShortField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.getShort());
	}
	
	public Integer getIntField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.getInt());
	}
	
	public Long getLongField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.getLong());
	}
	
	public String getStringField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.getString());
	}
	
	public byte[] getBytesField(short tag)
	{
		TypedValue field = getField(tag);
		return (field == null ? null : field.toBytes());
	}
	
	public int getFieldCount()
	{
		return fields.size();
	}
	
	/**
	 * @return The number of bytes used to represent the encoded fields
	 **/
	public int getPayloadSize()
	{
		int result = 0;
		for (Enumeration elements = fields.elements(); elements.hasMoreElements(); )
		{
			TypedValue field = (TypedValue) elements.nextElement();
			result += field.getTotalSize(); 
		}
		return result;
	}
	
	/**
	 * @return The number of bytes used to represent the encoded packet
	 **/
	public int getSerializedSize()
	{
		// 9 is the header size: 1 + 2 + 2 + 4 bytes.
		return getPayloadSize() + 9;
	}
	
	/**
	 * Replaces all fields. I/O and format errors escape unchecked through rethrow().
	 */
	public void readFrom(InputStream in)
	{
		try
		{
			DataInputStream reader = new DataInputStream(in);
			
			byte startByte = reader.readByte();
			if (startByte != 0x02)
			{
				throw new IOException("Invalid packet id:2");
			}
			id = reader.readShort();
			version = reader.readShort();
			fields = new Hashtable();
			int totalFieldSize = reader.readInt();
			while (totalFieldSize > 0)
			{
				short tag = reader.readShort();
				int length = reader.readInt();
				// Bounds the claimed length by the bytes still declared before any reading
				// happens. Each field consumes 6 header bytes plus its data.
				if (length < 0 || length > totalFieldSize)
				{
					throw new IOException("Invalid field length:" + length);
				}
				byte[] buf = readBytes(reader, length);
				addField(new TypedValue(tag, buf));
				totalFieldSize -= (length + 6);
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	public void writeTo(OutputStream out)
		throws IOException
	{
		byte[] buf = toBytes();
		out.write(buf);
		out.flush();
	}
	
	/**
	 * Create multiple packets from the contents of a byte array
	 **/
	public static Packet[] parseAll(byte[] buf)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		Vector results = new Vector();
		while (in.available() > 0)
		{
			Packet p = new Packet();
			p.readFrom(in);
			results.addElement(p);
		}
		int size = results.size();
		if (size == 0)
		{
			return null;
		}
		else
		{
			Packet[] packets = new Packet[size];
			results.copyInto(packets);
			return packets;
		}
	}
	
	/**
	 * Create a byte array containing binary content for the packet
	 */
	public byte[] toBytes()
		throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(getSerializedSize());
		DataOutputStream writer = new DataOutputStream(buf);
		writer.write(0x02);
		writer.writeShort(id);
		writer.writeShort(version);
		writer.writeInt(getPayloadSize());
		for (Enumeration elements = fields.elements(); elements.hasMoreElements(); )
		{
			TypedValue field = (TypedValue) elements.nextElement();
			writer.writeShort(field.getTag());
			writer.writeInt(field.getLength());
			byte[] data = field.toBytes();
			writer.write(data, 0, data.length);
		}
		return buf.toByteArray();
	}
	
	/**
	 * Reads the given number of bytes, growing the buffer as data arrives
	 */
	private static byte[] readBytes(DataInputStream reader, int length)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			reader.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Rethrows the given exception unchanged without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}
