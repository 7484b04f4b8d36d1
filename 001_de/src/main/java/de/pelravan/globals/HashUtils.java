/*
 * Produces the lower-case hex MD5 of user and password joined by a colon.
 */
package de.pelravan.globals;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/**
	 * Hex MD5 (lower case) of user:password in UTF-8.
	 */
	public static String doHash(String user, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((user + ":" + password).getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}
}
