package de.evbelor.net.bmx.jobs;

/**
 * Kennung (4 Byte) eines Jobs im BMX.
 */
public class LibID {

	private byte[] id;

	public LibID(byte[] id) {
		this.id = id;
	}
}
