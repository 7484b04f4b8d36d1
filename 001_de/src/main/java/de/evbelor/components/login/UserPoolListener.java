/*
 * Callback that writes the user document and reports whether that worked.
 */
package de.evbelor.components.login;

public interface UserPoolListener {
	public boolean save();
}
