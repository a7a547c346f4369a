/*
 * Holds one tagged field value for a binary tag, type and length encoding: each constructor
 * records a short tag, a type code (1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string) and the
 * value's byte length. String and byte-array values are both stored as a copied byte array with
 * type 1, so each getter accepts either its own type or type 1 and decodes the raw bytes,
 * returning null for any other type. toBytes writes only the value bytes, big-endian, while
 * getTotalSize adds 6 bytes for a header that this class does not write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TypedValue
{
    /**
     * Identifier carried with the value; it is never interpreted here.
     */
    private short tag;

    /**
     * Type code set by the constructor or setBytes; every getter and toBytes branch on it.
     */
    private byte type;

    /**
     * Byte length of the value alone, excluding the header counted by getTotalSize.
     */
    private int length;

    private Object value;

    // create a byte
    public TypedValue(short tag, byte value)
    {
        this.tag = tag;
        this.type = 2;
        this.length = 1;
        this.value = new Byte(value);
    }

    // create an int
    public TypedValue(short tag, int value)
    {
        this.tag = tag;
        this.type = 3;
        this.length = 4;
        this.value = new Integer(value);
    }

    // create a short
    public TypedValue(short tag, short value)
    {
        this.tag = tag;
        this.type = 4;
        this.length = 2;
        this.value = new Short(value);
    }

    // create a long
    public TypedValue(short tag, long value)
    {
        this.tag = tag;
        this.type = 5;
        this.length = 8;
        this.value = new Long(value);
    }

    // create a string
    public TypedValue(short tag, String stringValue)
    {
        this.tag = tag;
        try
        {
            // Stored as UTF-8 bytes with type 1, so "é" becomes two bytes and getLength returns 2.
            setBytes(stringValue.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            // If UTF-8 encoding fails, the platform default encoding is used instead, so the byte
            // length can differ.
            setBytes(stringValue.getBytes());
        }
    }

    // create byte array
    public TypedValue(short tag, byte[] bytes)
    {
        this.tag = tag;
        setBytes(bytes);
    }

    // get tag
    public short getTag()
    {
        return this.tag;
    }

    // get field value length
    public int getLength()
    {
        return this.length;
    }

    // get total size (6 byte header)
    public int getTotalSize()
    {
        // An int value gives 4 + 6 = 10.
        return getLength() + 6;
    }

    // get as a byte
    public Byte getByte()
    {
        if (type == 2) return (Byte)value;
        else if (type == 1)
        {
            byte[] bytes = (byte[])value;
            // For raw bytes only the first byte is returned and the rest are ignored.
            return new Byte(bytes[0]);
        }
        else return null;
    }

    // get as an int
    public Integer getInt()
    {
        if (type == 3) return (Integer)value;
        else if (type == 1)
        {
            try
            {
                // Raw bytes are read big-endian from the start: {0, 0, 1, 0} gives 256. Fewer than
                // four bytes raise EOFException, an IOException, so the result is null; extra
                // bytes are ignored.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])value));

                return new Integer(is.readInt());
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else return null;
    }

    // get as a long
    public Long getLong()
    {
        if (type == 5) return (Long)value;
        else if (type == 1)
        {
            try
            {
                // Same decoding as getInt, but at least eight bytes are needed.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])value));

                return new Long(is.readLong());
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else return null;
    }

    // get as a short
    public Short getShort()
    {
        if (type == 4) return (Short)value;
        else if (type == 1)
        {
            try
            {
                // Needs at least two bytes; {1, 2} decodes to 258.
                DataInputStream is = new DataInputStream(new ByteArrayInputStream((byte[])value));

                return new Short(is.readShort());
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else
            return null;
    }

    // get as string
    public String getString()
    {
        if (type == 7) return (String)value;
        else if (type == 1)
        {
            try
            {
                // Raw bytes are decoded as UTF-8, falling back to the platform default encoding if
                // that fails.
                return new String((byte[])value, "UTF-8");
            }
            catch (Exception e)
            {
                return new String((byte[])value);
            }
        }
        else
            return null;
    }

    // get as a set of bytes
    public byte[] toBytes()
    {
        // The capacity is only a starting size; the stream grows as needed.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(length);
        DataOutputStream os = new DataOutputStream(buf);

        try
        {
            // A type code not listed here leaves the stream empty, giving a zero-length array.
            switch (type)
            {
                case 7:

                    // build string contents
                    String content = getString();
                    byte[] bytes = content.getBytes("UTF-8");
                    os.write(bytes, 0, bytes.length);

                break;
                case 2:
                    os.writeByte(getByte().byteValue());
                break;
                case 3:
                    os.writeInt(getInt());
                break;
                case 4:
                    os.writeShort(getShort().shortValue());
                break;
                case 5:
                    os.writeLong(getLong());
                break;
                // Raw bytes, including strings built by the constructor, are written unchanged.
                case 1:
                    byte[] raw = (byte[])value;
                    os.write(raw, 0, raw.length);
                break;
            }
        }
        catch (IOException e)
        {
            return null;
        }

        return buf.toByteArray();
    }

    // set data as a byte array
    public void setBytes(byte[] bytes)
    {
        type = 1;
        // Copies the array so later changes by the caller do not alter the stored value.
        byte[] newBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        length = newBytes.length;
        value = newBytes;
    }
}
