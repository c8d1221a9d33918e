package com.belrevan.framework.io;

/**
 * This class provides Utility methods for reading and writing bytes on a standard
 * network order.
 * 
 * TODO Note: The JBaseObjectReader or ObjectReader implementation may have its own 
 * convention of how the bytes are to be interpreted. 
 */
public class ByteTools
{
    /** The number of bits in a byte */
    public static final int NUMBER_OF_BITS_IN_A_BYTE = 8;

    /**
     * The mask to a byte so as to mask out all but the least significant byte
     */
    public static final short MASK_TO_BYTE = (2 << (NUMBER_OF_BITS_IN_A_BYTE - 1)) - 1;

    /**
     * The size of an int in bytes
     */
    public static final int SIZE_OF_AN_INT_IN_BYTES = 4;

	/**
	 * Write an int in a 'standard' order on the wire.
	 * Note: The JBaseObjectReader or ObjectReader implementation may have its own
	 * convention of how the bytes are to be interpreted. 
	 * @param p_dest dest array 
	 * @param p_toWrite int to write
	 */
	public static void writeInt(byte[] p_dest, int p_toWrite)
	{
		assert p_dest.length >= SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_dest is too short to hold an int";
		
		p_dest[0] = (byte)(p_toWrite >> 24);
		p_dest[1] = (byte)(p_toWrite >> 16 & 0xff);
		p_dest[2] = (byte)(p_toWrite >> 8 & 0xff);
		p_dest[3] = (byte)(p_toWrite & 0xff);
	}

    /**
     * Returns the given integer as a new array of 4 bytes in big endian order,
     * that is, the most significant byte first and the least significant byte last.
     * @param value The integer to convert
     * @return The 4 bytes of the integer
     */
    public final static byte[] intToByteArray(final int value)
    {
        byte[] buf = new byte[SIZE_OF_AN_INT_IN_BYTES];
        ByteTools.writeInt(buf, value);
        return buf;
    }
    
	/**
	 * Read an int from the given array as an int in a 'standard' order on the wire.
	 * Note: The given array is presumed to contain the raw bytes for one int. 
	 * @param p_src src array
	 * @return int
	 */
	public static int readInt(byte[] p_src)
	{
		assert p_src.length >= SIZE_OF_AN_INT_IN_BYTES : "Programming error: p_src is too short to hold an int";
		
		int result = p_src[3] & 255;
		result |= (p_src[2] & 255) << 8;
		result |= (p_src[1] & 255) << 16;
		result |= (p_src[0] & 255) << 24;
		return result;
	}
	
	// TODO: move to a hex dumper class
	public static String dumpBytes(byte[] bs) {
		StringBuffer buffer = new StringBuffer(bs.length);
		for (int i = 0; i < bs.length; i++) {
			String s = Integer.toHexString(0x100 + (bs[i] & 0xFF)).substring(1);
			buffer.append((s.length() < 2 ? "0" : "") + s);
		}
		return buffer.toString();
	}
}
