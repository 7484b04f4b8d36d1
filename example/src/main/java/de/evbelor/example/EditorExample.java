package de.evbelor.example;

/** The example's buttons for ... (to be written). */
class EditorExample {
	static void addTo(LibraryExample example) {
	}
}
