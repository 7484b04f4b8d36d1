/*
 * Client side of one BMX server session: openSocket starts a BMXConnectionThread and identifies
 * the client, after which the thread hands each complete packet to parsePacket. parsePacket
 * dispatches on the packet key and fans the decoded data out to the IBMXListener instances in
 * bmxListeners. An optional BMXAddressTable, created by enableAdressTable, is filled from table
 * answers and live telegrams and read back through getTelegramForAddress. openSocket must run
 * before sendPacket, setOnline or closeSocket, since they all use con. When the thread reports a
 * lost socket, a background thread retries openSocket until it succeeds.
 */
package de.evbelor.net.bmx;

import de.evbelor.net.bmx.interfaces.IBMXConnection;
import de.evbelor.net.bmx.interfaces.IBMXListener;
import de.evbelor.net.bmx.jobs.BMXBasicJobData;
import de.evbelor.net.bmx.jobs.BMXJobData;
import de.evbelor.net.bmx.jobs.LibID;
import de.evbelor.net.utils.ByteConv;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.event.EventListenerList;

public class BMXConnection implements TelegramDeliverer, IBMXConnection {

	/**
	 * Milliseconds the ping thread in BMXConnectionThread waits after each ping before it checks
	 * for the pong and pings again.
	 */
	public static final int PING_DELAY = 15000;
	/**
	 * Used as the socket read timeout in BMXConnectionThread.openSocket, so a read that blocks
	 * longer throws and leads to a reconnect.
	 */
	public static final int SOCKET_TIMEOUT = 30000; // nach 30s wird eine verbindung komplett abgebrochen
	/**
	 * Pause in milliseconds between two reconnect attempts in socketConnectionInterrupted.
	 */
	public static final int RECONNECT_TIME = 10000;

	protected String hostname;
	protected int port;
	protected String clientname;
	protected boolean online = false;

	/**
	 * Replaced by a new thread on every openSocket call, because a Java Thread can be started only
	 * once; null until the first openSocket.
	 */
	protected BMXConnectionThread con;

	/**
	 * Null until enableAdressTable is called; every access below checks for null except
	 * addressTableIsCompleted.
	 */
	protected BMXAddressTable addressTable;

	private String serverName;
	private String serverVersion;
	private String protocol;
	private double protocolVersion;

	/**
	 * Listeners are looked up by IBMXListener.class, and each dispatch loops over the array
	 * returned by getListeners. A listener added or removed during a dispatch therefore only
	 * affects later packets.
	 */
	protected EventListenerList bmxListeners = new EventListenerList();

	public BMXConnection(String hostname, int port, String clientname) {
		this.hostname = hostname;
		this.port = port;
		this.clientname = clientname;
	}

	public boolean isOnline() {
		return true;
	}

	/**
	 * True only while the current reader thread is running; false before the first openSocket.
	 */
	public boolean isConnected() {
		if (con == null)
			return false;
		return con.isAlive();
	}

	/**
	 * Replaces any existing table with an empty one and asks the server for the whole table; the
	 * answers come back through parsePacket under KEY_TELE_TABELLE. Needs an open socket, since
	 * sendPacket dereferences con.
	 */
	public void enableAdressTable() throws IllegalStateException {
		if (!isOnline()) {
			throw new IllegalStateException("Socket must be set online first! (BMXConnection.setOnline(true)");
		}
		addressTable = new BMXAddressTable(this);
		sendPacket(BMXPackets.constructGetTeleTabelle());
	}

	public boolean addressTableEnabled() {
		if (addressTable != null)
			return true;
		return false;
	}

	/**
	 * Precondition: enableAdressTable has been called, otherwise addressTable is null and this
	 * throws NullPointerException.
	 */
	public boolean addressTableIsCompleted() {
		return addressTable.isCompleted();
	}

	/**
	 * Registriert einen neuen BMXListener
	 * 
	 * @param listener
	 */
	public void addBMXListener(IBMXListener listener) {
		bmxListeners.add(IBMXListener.class, listener);
	}

	public void removeBMXListener(IBMXListener listener) {
		bmxListeners.remove(IBMXListener.class, listener);
	}

	/**
	 * Die Methode wird vom {@link BMXConnectionThread} aufgerufen sobald ein gesamtes Paket empfangen wurde. Die Methode sendet die empfangenen Daten nun an alle BMXListener
	 */
	@Override
	public void parsePacket(byte[] buf, int length) {

		// Bytes 2 and 3 hold the packet key, byte 2 as the low part and byte 3 shifted up by
		// eight. Bytes 0 and 1 are the length the thread already used to cut the stream into
		// packets.
		int key = buf[2] | buf[3] << 8;

		switch (key) {
		case(BMXPackets.KEY_PING): //ping Paket
			sendPacket(BMXPackets.constructPongPacket());
			break;
		case(BMXPackets.KEY_IDENTIFICATION): // Systemtexte
			if (length < 9) {
				break;
			}
			int type = buf[4];
			// The payload starts at byte 8 and leaves out the packet's last byte: for length 20 it
			// copies the 11 bytes buf[8] to buf[18]. The check above keeps the size from going
			// negative.
			byte[] val = new byte[length - 9];
			System.arraycopy(buf, 8, val, 0, length - 9);
			switch (type) {
			case( 0): //BMXServerName
				this.serverName = new String(val);
				System.out.println("connected to '" + serverName + "'");
				break;
			case( 1): //BMXServerVersion
				this.serverVersion = new String(val);
				break;
			case( 2): //BMXProtocol
				this.protocol = new String(val);
				break;
			case( 3): //BMXProtocolVersion
				String version = new String(val).trim();
				// A payload that is not a number after trimming throws NumberFormatException out
				// of parsePacket. Until this packet arrives, protocolVersion stays 0.0.
				this.protocolVersion = Double.parseDouble(version);
				break;
			}

			break;
		case(BMXPackets.KEY_TELEGRAM): // Telegramm
			BMXTelegram telegram = new BMXTelegram(buf);

			sendTelegramToListeners(telegram);
			break;

		case(BMXPackets.KEY_TELE_TABELLE): // Telegramm von Adresstabelle
			BMXTelegram atelegram = new BMXTelegram(buf, true);
			// Address 0 together with date 0 marks the end of the table. The table is flagged
			// complete and listeners are told through addressTableCompleted before the marker
			// itself is forwarded.
			if (atelegram.getAddress() == 0 && atelegram.getDate() == 0) {
				if (addressTable != null)
					addressTable.addressTableCompleted();
				addressTableCompleted();
			} else {
				if (addressTable != null)
					addressTable.insertTelegram(atelegram);
			}

			// The marker is passed on as well, but insertTelegram drops it, so the table never
			// stores it.
			sendTelegramToListeners(atelegram);
			break;
		case(8): // Telegramm nun fest im Gruppenspeicher

			break;
		case(9): // Bus nicht verfügbar
			System.err.println("Bus offline");
			break;
		case(30): // Systemdaten
			// buf.length equals length here, because the thread copies each packet into an array
			// of exactly msgLength bytes.
			if (buf.length < 8) {
				break;
			}
			int systemV = ByteConv.byte2long(buf, 4);
			StringBuffer systemText = new StringBuffer();
			// The system text runs from byte 8 up to the first zero byte or up to index 254,
			// whichever comes first. Each byte becomes one char.
			for (int i = 8; i < Math.min(255, buf.length); i++) {
				if (buf[i] == 0) {
					break;
				}
				systemText.append((char)buf[i]);
			}
			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getSystem(systemV, systemText.toString());
			}
			break;
		case(BMXPackets.KEY_TRACE_LISTE): // Traceliste
			BMXTelegram ttelegram = new BMXTelegram(buf, true);
			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getTraceListe(ttelegram);
			}
			break;
		case(53): // Konfiguration
			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.setConfig(buf, length);
			}
			break;
		case(100): // Jobergebnis
			if (buf.length < 9) {
				break;
			}
			// The job result has four bytes of job id at offset 4, then the text from byte 8
			// without the packet's last byte, the same layout as the identification case.
			byte[] job = new byte[4];
			System.arraycopy(buf, 4, job, 0, 4);

			byte[] ic = new byte[buf.length -9];
			System.arraycopy(buf, 8, ic, 0, buf.length -9);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {

				l.getAutoPossibility(new LibID(job), new String(ic));
			}
			break;
		case(101): // Jobergebnis
			if (buf.length < 9) {
				break;
			}
			byte[] mJob = new byte[4];
			System.arraycopy(buf, 4, mJob, 0, 4);

			byte[] mIC = new byte[buf.length - 9];
			System.arraycopy(buf, 8, mIC, 0, buf.length - 9);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {

				// The charset is chosen from the bytes: UTF-8 when ByteConv.isUTF8 accepts them,
				// otherwise ISO-8859-15. The flag is passed on in BMXBasicJobData.
				boolean utf8 = ByteConv.isUTF8(mIC);

				String strIC;
				try {
					strIC = new String(mIC, utf8 ? "UTF-8" : "ISO-8859-15");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					strIC = new String(mIC);
				}

				l.getAutoListe(new BMXBasicJobData(new LibID(mJob), strIC, utf8));
			}
			break;
		case(102): // Jobitem
			// No length check is needed: the thread only delivers packets of at least four bytes,
			// so job2 can be empty but its size is never negative. Everything after the key goes
			// to BMXJobData.
			byte[] job2 = new byte[buf.length - 4];
			System.arraycopy(buf, 4, job2, 0, job2.length);

			BMXJobData jobData = new BMXJobData(job2);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getAutoItem(jobData);
			}

			break;
		case(103): // JobStringOk
			if (buf.length < 9) {
				break;
			}
			byte[] job3 = new byte[4];
			System.arraycopy(buf, 4, job3, 0, 4);
			byte[] id = new byte[buf.length - 9];
			System.arraycopy(buf, 8, id, 0, buf.length - 9);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.storeAutoItem(job3, new String(id));
			}
			break;
		case(104): // Addmethod
			if (buf.length < 9) {
				break;
			}

			byte[] job4 = new byte[4];
			System.arraycopy(buf, 4, job4, 0, 4);
			byte[] methodItemName = new byte[buf.length - 9];
			System.arraycopy(buf, 8, methodItemName, 0, buf.length - 9);

			for(IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.addAutoItem(job4, new String(methodItemName));
			}

			break;
		case(105): // Delmethod
			if (buf.length < 9) {
				break;
			}

			byte[] job5 = new byte[4];
			System.arraycopy(buf, 4, job5, 0, 4);
			byte[] delItemName = new byte[buf.length - 9];
			System.arraycopy(buf, 8, delItemName, 0, buf.length - 9);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.deleteAutoItem(job5, new String(delItemName));
			}

			break;
		case(110): // Automatikdatei verändert

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.changeAutoItem();
			}

			break;
		case(BMXPackets.KEY_CRYPTO): // Verschlüsselung

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getCrypto(buf);
			}

			break;
		case(124): // gefilterte Traceliste
			if (buf.length < 38) {
				break;
			}
			// Bytes 4 and 5 form the 16-bit address, low byte first; masking with 0xFF stops
			// negative bytes from spreading sign bits. The telegram itself starts at byte 38.
			short gaddr = (short) ((buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8));

			byte[] bStelegram = new byte[buf.length - 38];
			System.arraycopy(buf, 38, bStelegram, 0, bStelegram.length);

			BMXTelegram tstelegram = new BMXTelegram(bStelegram, true);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getTraceListeFiltered(gaddr, tstelegram);
			}

			break;
		case(125): // Aktivierungsdaten (RAP)
			if (buf.length < 5) {
				break;
			}

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.rapData(buf[4]);
			}

			break;
		case(126): // Astro Funktion
			if (buf.length < 8) {
				break;
			}
			// The text after byte 8 must split on spaces into exactly two parts; for example "12
			// abc" gives id 12 and "abc". A first part that is not a short throws
			// NumberFormatException.
			String[] astroString = ByteConv.byte2string(buf, 8, buf.length - 8).split(" ");
			if (astroString.length != 2) {
				break;
			}
			short astroID = Short.parseShort(astroString[0]);

			for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.getAstroFunc(astroID, buf[2], astroString[1]);
			}
			break;
		case(127):
			System.out.println("ANSWER TO GETPARAMETER");
			break;
		default:
			System.out.println("Unbekanntes Datenpaket angekommen: Befehl: " + key + " Länge: " + length);
		}
	}

	/**
	 * Mit dieser Methode kann eine Verbindung geöffnet - nicht aber online gesetzt - werden.
	 * DIe online Frage findet erst nach der Parameterabfrage ({@link #setOnline(boolean)})
	 * 
	 * @return true, wenn die Verbindung geöffnet wurde
	 */
	@Override
	public boolean openSocket() {
		// A new thread is made on each call. If the socket cannot be opened, no packets are sent
		// and false is returned.
		con = new BMXConnectionThread(this);
		boolean ok = con.openSocket(hostname, port);

		if (ok) {
			// Sends one identification packet for each of the types 0 to 3, all carrying
			// clientname.
			sendPacket(BMXPackets.constructBMXIdentification(0, clientname));
			sendPacket(BMXPackets.constructBMXIdentification(1, clientname));
			sendPacket(BMXPackets.constructBMXIdentification(2, clientname));
			sendPacket(BMXPackets.constructBMXIdentification(3, clientname));
		}

		return ok;
	}

	/**
	 * Hier wird der Online Status geändert
	 * 
	 * @param online
	 * @return immer true
	 */
	public boolean setOnline(boolean online) {
		// Asking for the state already held only notifies listeners through onlineFailed. The
		// packets below are still sent and the result is still true.
		if(online && this.online) {
			for(IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.onlineFailed(new BMXException("BMXConnection is already online!"));
			}
		}
		if(!online && !this.online) {
			for(IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
				l.onlineFailed(new BMXException("BMXConnection is already offline!"));
			}
		}

		if(online){
			sendPacket(BMXPackets.constructOnlinePacket(clientname));
			this.online = true;
		} else {
			// Going offline sends the offline packet and then the disconnect packet, in that
			// order.
			sendPacket(BMXPackets.constructOfflinePacket());
			sendPacket(BMXPackets.constructDisconnectPacket());
			this.online = false;
		}
		return true;
	}

	/**
	 * Wird vom {@link BMXConnectionThread} aufgerufen, wenn die Verbindung abgebrochen ist, und versucht sie wiederherzustellen
	 */
	@Override
	public void socketConnectionInterrupted() {
		System.out.println("BMXConnection interrupted trying to reconnect");
		for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
			l.socketConnectionLost();
		}
		// The retry loop runs on its own thread, so the thread that reported the loss is not
		// blocked while waiting for the reconnect.
		new Thread(getClass().getName()) {
			public void run() {
				// Each round notifies socketConnectionLost, waits RECONNECT_TIME, notifies
				// socketReconnecting and then tries openSocket. The loop ends on the first
				// successful open or when this thread is interrupted.
				do {
					for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
						l.socketConnectionLost();
					}
					System.out.println(new Date() + " reconnect to " + BMXConnection.this.hostname + " failed");

					try {
						Thread.sleep(RECONNECT_TIME);
					} catch (InterruptedException e) {}

					for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
						l.socketReconnecting();
					}

				} while (!isInterrupted() && !openSocket());

				if (isInterrupted())
					return;
				// openSocket succeeded, but the new reader thread may already have stopped; in
				// that case nothing more is done here.
				if (!con.isAlive()) { // connection has been disconnected
					return;
				}

				// If online is still true from before the loss, listeners also get an onlineFailed
				// call, but the online packet is sent anyway. The table request refills an
				// existing address table in place.
				setOnline(true);
				sendPacket(BMXPackets.constructGetTeleTabelle());
				for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
					l.socketConnectionEstablished();
				}
			}
		}.start();
	}

	/**
	 * Diese Methode unterbricht die Verbindung
	 * 
	 * @return den Online-Status nach dem Schließen
	 */
	public boolean closeSocket() {
		// Sends the offline and disconnect packets while the socket is still open. The result is
		// always false, because setOnline(false) clears online.
		setOnline(false);
		con.closeSocket();

		return online;
	}

	/**
	 * Hier wird ein Packet an den {@link BMXConnectionThread} gesendet.
	 * 
	 * @param packet
	 */
	public void sendPacket(byte[] packet) {
		// Throws NullPointerException before the first openSocket, because con is still null.
		con.sendPacket(packet);
	}

	@Override
	public BMXTelegram getTelegramForAddress(int address) {
		if (addressTable == null)
			return null;
		return addressTable.getTelegramForAddress(address);
	}

	/**
	 * Hier wird ein Telegramm an alle {@link IBMXListener} verteilt und in die Adresstabelle eingetragen
	 * 
	 * @param telegram
	 */
	private void sendTelegramToListeners(BMXTelegram telegram) {
		// Listeners run before the table is updated. A listener that calls getTelegramForAddress
		// inside getTelegram therefore still sees the previous telegram for that address.
		for (IBMXListener l : bmxListeners.getListeners(IBMXListener.class)) {
			l.getTelegram(telegram);
		}
		if (addressTable != null)
			addressTable.insertTelegram(telegram);
	}

	@Override
	public void sendAddressTableStatus(int addrN, int addrC) {
		for (IBMXListener l: bmxListeners.getListeners(IBMXListener.class)) {
			l.addressTableStatus(addrN, addrC);
		}
	}

	@Override
	public void addressTableCompleted() {
		for (IBMXListener l: bmxListeners.getListeners(IBMXListener.class)) {
			l.addressTableCompleted();
		}
	}

	@Override
	public void socketDisconnectionFailed(Exception e) {
		for (IBMXListener l: bmxListeners.getListeners(IBMXListener.class)) {
			l.socketDisconnectionFailed(e);
		}
		e.printStackTrace();
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Boxed from the primitive field, so it is never null; the value is 0.0 until the version
	 * packet has been parsed.
	 */
	public Double getProtocolVersion() {
		return protocolVersion;
	}
}
