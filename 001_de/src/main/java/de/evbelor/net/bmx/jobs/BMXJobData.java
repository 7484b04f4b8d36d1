package de.evbelor.net.bmx.jobs;

/**
 * Die Daten eines Jobs, wie sie der BMX liefert.
 */
public class BMXJobData {

	private byte[] data;

	public BMXJobData(byte[] data) {
		this.data = data;
	}
}
