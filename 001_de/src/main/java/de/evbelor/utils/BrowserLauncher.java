/*
 * Chooses a launcher from the lower-cased os.name prefix (rundll32, open, otherwise xdg-open) and
 * starts it without waiting; its output shares this process's console.
 */
package de.evbelor.utils;

import java.io.IOException;

/**
 * Opens an address in the desktop's browser.
 */
public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows"))
			new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).inheritIO().start();
		else if (os.startsWith("mac"))
			new ProcessBuilder("open", url).inheritIO().start();
		else
			new ProcessBuilder("xdg-open", url).inheritIO().start();
	}
}
