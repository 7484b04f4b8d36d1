package de.evbelor.net.bmx.jobs;

/**
 * Ein Eintrag der Jobliste: Kennung und Beschreibung.
 */
public class BMXBasicJobData {

	private LibID id;
	private String text;
	private boolean utf8;

	public BMXBasicJobData(LibID id, String text, boolean utf8) {
		this.id = id;
		this.text = text;
		this.utf8 = utf8;
	}
}
