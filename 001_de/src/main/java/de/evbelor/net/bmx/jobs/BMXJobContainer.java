package de.evbelor.net.bmx.jobs;

import de.evbelor.net.bmx.BMXConnectionHandler;

/**
 * Die Jobs einer BMX-Verbindung.
 */
public class BMXJobContainer {

	private BMXConnectionHandler handler;

	public BMXJobContainer(BMXConnectionHandler handler) {
		this.handler = handler;
	}

	/** Startet alle Jobs; diese Bibliothek legt keine an. */
	public void init() {
	}
}
