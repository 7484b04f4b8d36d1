package de.evbelor.net.bmx;

import de.evbelor.net.utils.ByteConv;

/**
 * Ein Telegramm aus einem BMX-Paket (nach 2 Byte Länge und 2 Byte Schlüssel).
 * Live (Schlüssel 4): Adresse (2 Byte), Statusfunktion (1 Byte), Daten.
 * Gespeichert (Adresstabelle 6, Traceliste 43): Datum (4 Byte, Sekunden seit 1970), dann wie live.
 * Ein Live-Telegramm trägt als Datum den Zeitpunkt des Empfangs.
 * Alle Zahlen little-endian.
 */
public class BMXTelegram {

	private int address;
	private long date;
	private int statusFunction;
	private byte[] data;

	public BMXTelegram(byte[] packet) {
		this(packet, false);
	}

	/**
	 * @param stored true für Telegramme aus dem Speicher des BMX, die ihr Datum mitbringen
	 */
	public BMXTelegram(byte[] packet, boolean stored) {
		int off = 4;
		if (stored) {
			date = ByteConv.byte2long(packet, off) & 0xFFFFFFFFL;
			off += 4;
		} else {
			date = System.currentTimeMillis() / 1000;
		}
		address = (packet[off] & 0xFF) | ((packet[off + 1] & 0xFF) << 8);
		statusFunction = packet[off + 2] & 0xFF;
		data = new byte[packet.length - off - 3];
		System.arraycopy(packet, off + 3, data, 0, data.length);
	}

	public int getAddress() {
		return address;
	}

	/** Sekunden seit 1970 */
	public long getDate() {
		return date;
	}

	public int getStatusFunction() {
		return statusFunction;
	}

	public byte[] getData() {
		return data;
	}
}
