package de.evbelor.example;

/** The example's buttons for ... (to be written). */
class SecureExample {
	static void addTo(LibraryExample example) {
	}
}
