package de.evbelor.net.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Umwandlungen von Bytes aus BMX-Paketen (little-endian).
 */
public class ByteConv {

	/** 4 Byte little-endian ab off */
	public static int byte2long(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}

	/** true, wenn die Bytes gültiges UTF-8 sind */
	public static boolean isUTF8(byte[] b) {
		try {
			Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(b));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** Text ab off, höchstens len Bytes, bis zur ersten 0 */
	public static String byte2string(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && end < b.length && b[end] != 0) {
			end++;
		}
		return new String(b, off, end - off);
	}
}
