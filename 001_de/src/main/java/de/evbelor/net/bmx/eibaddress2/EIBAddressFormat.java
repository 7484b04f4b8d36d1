/*
 * Holds the process-wide address mode, defaulting to three-level; EIBAddress2.getStrAddress reads
 * it on every call, so changing it changes how existing addresses print.
 */
package de.evbelor.net.bmx.eibaddress2;

public class EIBAddressFormat {

	public static final String ADDRESS_FORMAT_2_PATTERN = "\\A(\\d{1,2})\\/(\\d{1,4})\\Z";
	public static final String ADDRESS_FORMAT_3_PATTERN = "\\A(\\d{1,2})\\/(\\d{1,2})\\/(\\d{1,3})\\Z";
	/**
	 * One address, optionally followed by one to four more in parentheses, separated by commas.
	 */
	public static final String ADDRESSOBJECT_FORMAT_2_PATTERN = "\\A(\\d{1,2}\\/\\d{1,4}(\\((\\d{1,2}\\/\\d{1,4},){0,3}\\d{1,2}\\/\\d{1,4}\\)){0,1}){0,1}\\Z";
	public static final String ADDRESSOBJECT_FORMAT_3_PATTERN = "\\A\\d{1,2}\\/\\d{1,2}\\/\\d{1,3}(\\((\\d{1,2}\\/\\d{1,2}\\/\\d{1,3},){0,3}\\d{1,2}\\/\\d{1,2}\\/\\d{1,3}\\)){0,1}\\Z";

	public static final int ADDRESS_FORMAT_2 = 2;
	public static final int ADDRESS_FORMAT_3 = 3;

	private static int ADDRESS_FORMAT = 3;

	public static int getAddressFormat() {
		return ADDRESS_FORMAT;
	}

	/**
	 * The value is not checked; a mode other than 2 or 3 makes addresses print as empty strings.
	 */
	public static void setAddressFormat(int format) {
		ADDRESS_FORMAT = format;
	}

	public static boolean is3Layer() {
		return (getAddressFormat() == ADDRESS_FORMAT_3);
	}

	public static boolean is2Layer() {
		return (getAddressFormat() == ADDRESS_FORMAT_2);
	}
}
