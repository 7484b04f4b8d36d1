/*
 * Regular expressions for slash-separated addresses with two or three parts, each optionally
 * followed by one to four more in parentheses, such as 1/2/3(1/2/4).
 */
package de.evbelor.net.bmx;

public interface BMXGlobals {
	public static final String adressLevel2 = "\\A" +
			"\\d{1,2}\\/\\d{1,4}" +
			"(\\((\\d{1,2}\\/\\d{1,4},){0,3}\\d{1,2}\\/\\d{1,4}\\)){0,1}" +
			"\\Z";

	public static final String adressLevel3 = "\\A" +
			"\\d{1,2}\\/\\d{1,2}\\/\\d{1,3}" +
			"(\\((\\d{1,2}\\/\\d{1,2}\\/\\d{1,3},){0,3}\\d{1,2}\\/\\d{1,2}\\/\\d{1,3}\\)){0,1}" +
			"\\Z";
}
