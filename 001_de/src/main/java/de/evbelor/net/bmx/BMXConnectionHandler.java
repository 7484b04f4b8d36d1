/*
 * Decides the state of one shared BMXConnection from what several client objects ask for, and
 * passes incoming telegrams to the registered EIBAddressObject2 objects. Each object records a
 * wanted level in objectStatusMap. setConnectionStatus takes the highest level and moves the
 * connection up or down to it through setConnectionState and setConnectionOnline. Telegrams arrive
 * through a listener added in the constructor and are handed to each object in addressObjectArray.
 */
package de.evbelor.net.bmx;

import de.evbelor.net.bmx.eibaddress2.EIBAddressObject2;
import de.evbelor.net.bmx.jobs.BMXJobContainer;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

/**
 * Ein Objekt dieser Klasse wird clientseitig zur Verwaltung der Verbindungen sowie der {@link EIBAddressObject2 BMXObjekte} verwendet.
 */
public class BMXConnectionHandler {
	public static final int STATUS_OFFLINE = 0, STATUS_CONNECTED = 1, STATUS_ONLINE = 2;
	public static final int ERRORCODE_NONE = 0, ERRORCODE_NOT_CONNECTED = 1;

	private BMXConnection con;

	private int status = STATUS_OFFLINE;

	private BMXJobContainer jobContainer;

	private HashMap<Object, Integer> objectStatusMap = new HashMap<Object, Integer>();

	private ArrayList<EIBAddressObject2> addressObjects = new ArrayList<EIBAddressObject2>();
	/**
	 * A copy of addressObjects, rebuilt on every add and remove, so the telegram listener loops
	 * over a fixed array rather than the live list.
	 */
	private EIBAddressObject2[] addressObjectArray = new EIBAddressObject2[0];

	public BMXConnectionHandler(BMXConnection con, int defaultConnectionState) {
		this.con  = con;

		con.addBMXListener(new BMXListenerAdapter() {
			@Override
			public void getTelegram(BMXTelegram telegram) {
				try {
					for (EIBAddressObject2 aObj : addressObjectArray) {
						aObj.newTelegram(telegram);
					}
				} catch (ConcurrentModificationException e) {
					System.out.println("AddressObjects changed");
				}
			}
		});
	}

	public BMXJobContainer getBMXJobContainer() {
		if (jobContainer == null) {
			jobContainer = new BMXJobContainer(this);
		}

		return jobContainer;
	}

	public BMXConnection getBMXConnection() {
		return con;
	}

	/**
	 * The highest level requested by any object wins, and the inner switches fall through so that
	 * one call can take several steps. From OFFLINE to ONLINE the socket is opened and then set
	 * online; from ONLINE to OFFLINE it is set offline and then closed. If opening fails,
	 * ERRORCODE_NOT_CONNECTED is returned while the request stays in the map.
	 */
	public int setConnectionStatus(Object o, int mode) {
		if (mode == STATUS_OFFLINE)
			objectStatusMap.remove(o);
		else
			objectStatusMap.put(o, mode);

		int togo = 0;
		for (int i : objectStatusMap.values()) {
			togo = Math.max(togo, i);
		}

		if (togo == status) {
			return ERRORCODE_NONE;
		}
		switch (togo) {
		case(STATUS_OFFLINE):
			switch (status) {
			case(STATUS_ONLINE):
				setConnectionOnline(false);
			case(STATUS_CONNECTED):
				setConnectionState(false);
			}
			break;
		case(STATUS_CONNECTED):
			if (!setConnectionState(true))
				return ERRORCODE_NOT_CONNECTED;
			break;
		case(STATUS_ONLINE):
			switch (status) {
			case(STATUS_OFFLINE):
				if (!setConnectionState(true))
					return ERRORCODE_NOT_CONNECTED;
			case(STATUS_CONNECTED):
				setConnectionOnline(true);
			}
			break;
		}

		return ERRORCODE_NONE;
	}

	private boolean setConnectionState(boolean b) {
		if (b) {
			boolean e = con.openSocket();
			if (e) {
				getBMXJobContainer().init(); // Starte alle Jobs
				status = STATUS_CONNECTED;
			}
			return e;
		} else {
			status = STATUS_OFFLINE;
			return con.closeSocket();
		}
	}

	private boolean setConnectionOnline(boolean b) {
		// Creates a new empty address table and requests it from the server before every online
		// change.
		con.enableAdressTable();
		boolean e = con.setOnline(b);
		if (e) {
			status = b ? STATUS_ONLINE : STATUS_CONNECTED;
		}
		return e;
	}

	public void addAddressObjectAsListener(EIBAddressObject2 aObj) {
		if (addressObjects.contains(aObj)) return;
		addressObjects.add(aObj);
		addressObjectArray = addressObjects.toArray(new EIBAddressObject2[addressObjects.size()]);
		// Replays the last stored telegram for each of the object's addresses. That value is null
		// when no table exists or the address has no entry yet.
		setLatestTelegram(aObj);
	}

	public void setLatestTelegram(EIBAddressObject2 aObj) {
		for (int i = 0; i < aObj.getAddressCount(); i++) {
			aObj.newTelegram(getBMXConnection().getTelegramForAddress(aObj.getAddress(i).getIntAddress()));
		}
	}

	public void removeAddressObjectAsListener(EIBAddressObject2 aObj) {
		addressObjects.remove(aObj);
		addressObjectArray = addressObjects.toArray(new EIBAddressObject2[addressObjects.size()]);
	}

	public void sendPacket(byte[] b) {
		if (b == null) return;
		con.sendPacket(b);
	}

	/**
	 * Sendet das Initialisierungspaket des Objekts an den BMX
	 *
	 */
	public void initialize(EIBAddressObject2 eaobj) {
		byte[] p = eaobj.getInitializationPackage();
		if (p != null) {
			sendPacket(p);
		} else {
			System.out.println("Failed to initialize EIBAddressObject2 (Adress is missing or wrong formatted)!");
		}
	}

	public void closeConnection() {
		if (con.isConnected()) {
			con.setOnline(false);
			con.closeSocket();
		}
		status = STATUS_OFFLINE;
		// With all requests dropped, the next setConnectionStatus starts again from OFFLINE.
		objectStatusMap.clear();
	}
}
