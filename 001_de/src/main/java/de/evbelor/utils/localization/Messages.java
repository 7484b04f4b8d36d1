package de.evbelor.utils.localization;

import java.util.ResourceBundle;

/**
 * Liefert die Texte eines ResourceBundles fuer adoptLocalization der Komponenten.
 */
public class Messages {
	private ResourceBundle bundle;

	public Messages(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
