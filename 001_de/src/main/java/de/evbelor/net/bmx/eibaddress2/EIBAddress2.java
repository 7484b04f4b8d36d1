/*
 * Packs a group address into one int: main in bits 11–15, middle in bits 8–10 and sub in bits 0–7,
 * or main plus an 11-bit sub in the two-level view. Text is parsed by regex into that int,
 * instances exist only for values 1 to 65535, and text output follows the mode held in
 * EIBAddressFormat.
 */
package de.evbelor.net.bmx.eibaddress2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EIBAddress2 implements Comparable<EIBAddress2> {

	/**
	 * Both patterns are anchored at each end; the two-level one allows exactly one slash, so a
	 * three-part string fails it and falls through to pt3.
	 */
	private static final Pattern pt2 = Pattern.compile("\\A(\\d{1,2})\\/(\\d{1,4})\\Z",Pattern.CANON_EQ);
	private static final Pattern pt3 = Pattern.compile("\\A(\\d{1,2})\\/(\\d{1,2})\\/(\\d{1,3})\\Z",Pattern.CANON_EQ);
	private static Matcher match;
	private int address;

	private EIBAddress2(int address) {
		this.address = address;
	}

	public int getIntAddress() {
		return address;
	}

	public String getStrAddress() {
		return getStrAddress(address);
	}

	/**
	 * Returns an empty string for negative input, or when the global mode is neither 2 nor 3.
	 */
	public static String getStrAddress(int address) {
		if (address < 0)
			return "";
		String s = "";
		if (EIBAddressFormat.getAddressFormat() == EIBAddressFormat.ADDRESS_FORMAT_2) {
			s = getMain(address) + "/" + getSub2(address);
		}
		if (EIBAddressFormat.getAddressFormat() == EIBAddressFormat.ADDRESS_FORMAT_3) {
			s = getMain(address) + "/" + getMiddle(address) + "/" + getSub3(address);
		}
		return s;
	}

	public int getMain() {
		return getMain(address);
	}

	public int getMiddle() {
		return getMiddle(address);
	}

	public int getSub3() {
		return getSub3(address);
	}

	public int getSub2() {
		return getSub2(address);
	}

	/**
	 * Example with 2563: 2563 & 0xF800 is 2048, and shifting by 11 gives main 1; middle is 512 >>
	 * 8 = 2, sub3 is 3 and sub2 is 515.
	 */
	public static int getMain(int address) {
		return (address & 0xF800) >> 11;
	}

	public static int getMiddle(int address) {
		return (address & 0x0700) >> 8;
	}

	public static int getSub3(int address) {
		return (address & 0x00FF);
	}

	public static int getSub2(int address) {
		return (address & 0x07FF);
	}

	public static boolean isValid(String s) {
		return (getValidAddress(s) != -1);
	}

	public static int getValidAddress(String s) {
		int address = -1;
		if (s == null)
			return address;
		match = pt2.matcher(s);
		if (match.matches()) {
			address = getIntAddress(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)));
		} else {
			match = pt3.matcher(s);
			if (match.matches()) {
				address = getIntAddress(Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2)), Integer
						.parseInt(match.group(3)));
			}
		}
		return address;
	}

	/**
	 * The range checks keep each part inside its own bit field, so no part spills into another;
	 * 1/2/3 packs to 2048 | 512 | 3 = 2563.
	 */
	public static int getIntAddress(int main, int middle, int sub) {
		if (main < 0 || main > 31 || middle < 0 || middle > 7 || sub < 0 || sub > 255)
			return -1;
		int address = (main << 11) | (middle << 8) | sub;
		// Zero is refused, so 0/0/0 or 0/0 yields -1.
		if (address <= 0 || address > 65535)
			return -1;
		else
			return address;
	}

	public static int getIntAddress(int main, int sub2) {
		if (main < 0 || main > 31 || sub2 < 0 || sub2 > 2047)
			return -1;
		int address = (main << 11) | sub2;
		if (address <= 0 || address > 65535)
			return -1;
		else
			return address;
	}

	public static boolean isValid(int address) {
		return address > 0 && address <= 65535;
	}

	public static EIBAddress2 getAddress(String s) {
		int address = getValidAddress(s);
		if (address != -1) {
			return new EIBAddress2(address);
		}
		return null;
	}

	public static EIBAddress2 getAddress(int address) {
		if (isValid(address)) {
			return new EIBAddress2(address);
		}
		return null;
	}

	public static EIBAddress2 getAddress(int main, int sub2) {
		return getAddress(getIntAddress(main, sub2));
	}

	public static EIBAddress2 getAddress(int main, int middle, int sub) {
		return getAddress(getIntAddress(main, middle, sub));
	}

	/**
	 * Orders by packed value, which means by main, then middle, then sub; instances hold 1 to
	 * 65535, so the difference cannot overflow.
	 */
	@Override
	public int compareTo(EIBAddress2 address) {
		return this.address - address.address;
	}
}
