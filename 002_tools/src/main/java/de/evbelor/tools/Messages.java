/*
 * Returns UI strings by key from a resource bundle that is loaded once, on first lookup.
 */
package de.evbelor.tools;

import java.util.ResourceBundle;

public class Messages {
	private static ResourceBundle rb;

	private static void init() {
		if (rb == null) {
			rb = ResourceBundle.getBundle("de/evbelor/tools/language/Messages");
		}
	}

	public static String getString(String ref) {
		init();
		return rb.getString(ref);
	}
}
