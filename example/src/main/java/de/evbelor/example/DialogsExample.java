package de.evbelor.example;

/** The example's buttons for ... (to be written). */
class DialogsExample {
	static void addTo(LibraryExample example) {
	}
}
