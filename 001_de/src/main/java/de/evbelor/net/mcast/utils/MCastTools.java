package de.evbelor.net.mcast.utils;

import java.nio.charset.Charset;

/**
 * Reads and writes the fields of a datagram at an offset, all in network byte order.
 */
public class MCastTools {

	private static final Charset CHARSET = Charset.forName("UTF-8");

	public static int getInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static short getShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
	}

	public static void setInt(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	public static void setShort(short value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/**
	 * A NUL-padded text field of at most length bytes; it ends at the first NUL or at the end of
	 * the data.
	 */
	public static String getString(byte[] data, int offset, int length) {
		int end = Math.min(offset + length, data.length);
		int i = offset;
		while (i < end && data[i] != 0)
			i++;
		return new String(data, offset, i - offset, CHARSET);
	}

	public static byte[] getBytes(byte[] data, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	/**
	 * Copies length bytes of value to the offset; a missing value leaves the zeros in place.
	 */
	public static void setBytes(byte[] value, byte[] data, int offset, int length) {
		if (value != null)
			System.arraycopy(value, 0, data, offset, length);
	}
}
