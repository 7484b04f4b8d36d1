package de.evbelor.example;

/** The example's buttons for ... (to be written). */
class MonitorExample {
	static void addTo(LibraryExample example) {
	}
}
