package de.pelravan.matrix;

import java.util.regex.Pattern;

/**
 * STAND-IN for the dongle library's Utils (not the real library): checks the kind of a device
 * serial number in the form "BT" and ten digits, as the programs format it ("BT0000000042").
 * BT09... serials are IPC devices, the other BT serials evbeLor devices.
 */
public class Utils {

	private static final Pattern SERNR = Pattern.compile("BT\\d{10}");

	public static boolean isIpcSernr(String sernr) {
		return sernr != null && SERNR.matcher(sernr).matches() && sernr.startsWith("BT09");
	}

	public static boolean isEvbeLorSernr(String sernr) {
		return sernr != null && SERNR.matcher(sernr).matches() && !sernr.startsWith("BT09");
	}
}
