/*
 * Encodes bytes as padded standard Base64 text using java.util.Base64.
 */
package de.evbelor.utils;

public class Base64 {

	public static String toBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
