package de.evbelor.net.bmx;

/**
 * Baut die Anfragen an den BMX und benennt ihre Schlüssel.
 * Ein Paket: 2 Byte Länge des ganzen Pakets (little-endian), 2 Byte Schlüssel, Nutzdaten.
 */
public class BMXPackets {

	public static final int KEY_IDENTIFICATION = 0; // Antwort: Systemtext gleichen Typs
	public static final int KEY_ONLINE = 1;
	public static final int KEY_OFFLINE = 2;
	public static final int KEY_DISCONNECT = 3;
	public static final int KEY_TELEGRAM = 4;
	public static final int KEY_TELE_TABELLE = 6; // Antwort: Telegramme mit Schlüssel 6, Ende: Adresse 0 und Datum 0
	public static final int KEY_PING = 10;
	public static final int KEY_PONG = 11;
	public static final int KEY_TRACE_LISTE = 43; // Antwort: Einträge mit Schlüssel 43, Ende: Datum 0
	public static final int KEY_CRYPTO = 123;

	/**
	 * Identifikation des Clients; der BMX antwortet mit seinem Systemtext dieses Typs
	 * (0 Name, 1 Version, 2 Protokoll, 3 Protokollversion).
	 * Nutzdaten: Typ (4 Byte), Clientname, 0
	 */
	public static byte[] constructBMXIdentification(int type, String clientname) {
		byte[] name = clientname.getBytes();
		byte[] p = new byte[4 + name.length + 1];
		putInt(p, 0, type);
		System.arraycopy(name, 0, p, 4, name.length);
		return construct(KEY_IDENTIFICATION, p);
	}

	/** Nutzdaten: Clientname, 0 */
	public static byte[] constructOnlinePacket(String clientname) {
		byte[] name = clientname.getBytes();
		byte[] p = new byte[name.length + 1];
		System.arraycopy(name, 0, p, 0, name.length);
		return construct(KEY_ONLINE, p);
	}

	public static byte[] constructOfflinePacket() {
		return construct(KEY_OFFLINE, new byte[0]);
	}

	public static byte[] constructDisconnectPacket() {
		return construct(KEY_DISCONNECT, new byte[0]);
	}

	public static byte[] constructPingPacket() {
		return construct(KEY_PING, new byte[0]);
	}

	public static byte[] constructPongPacket() {
		return construct(KEY_PONG, new byte[0]);
	}

	public static byte[] constructGetTeleTabelle() {
		return construct(KEY_TELE_TABELLE, new byte[0]);
	}

	public static byte[] constructTraceListe() {
		return construct(KEY_TRACE_LISTE, new byte[0]);
	}

	/**
	 * Anfrage eines Schlüssels (type 1 = privat, 2 = öffentlich), wie die Antwort aufgebaut:
	 * Quelle (4 Byte, 0), Typ (4 Byte), Länge des IV (4 Byte), IV.
	 */
	public static byte[] constructBMXCrypto(byte[] iv, int type) {
		byte[] p = new byte[12 + iv.length];
		putInt(p, 4, type);
		putInt(p, 8, iv.length);
		System.arraycopy(iv, 0, p, 12, iv.length);
		return construct(KEY_CRYPTO, p);
	}

	private static byte[] construct(int key, byte[] payload) {
		byte[] b = new byte[4 + payload.length];
		b[0] = (byte) b.length;
		b[1] = (byte) (b.length >> 8);
		b[2] = (byte) key;
		b[3] = (byte) (key >> 8);
		System.arraycopy(payload, 0, b, 4, payload.length);
		return b;
	}

	private static void putInt(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
