/*
 * A checked exception that carries only a message text.
 */
package de.evbelor.net.bmx;

public class BMXException extends Exception {

	public BMXException(String message) {
		super(message);
	}
}
