package de.evbelor.net.mcast.packets.v1;

import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.net.mcast.utils.MCastTools;

/**
 * Beacon of an old (protocol version 1) device. Its body starts with the device name, NUL-padded
 * to 32 bytes. The lists show it as name and sender address.
 */
public class Beacon {

	private DatagramHeader header;
	private String name;

	public Beacon(DatagramHeader header, byte[] data, int offset) {
		this.header = header;
		this.name = MCastTools.getString(data, offset, MCastGlobals.BMX_MAX_SYSNAME_LENGTH + 1);
	}

	@Override
	public String toString() {
		// EvbeLorList uses this text as its duplicate key.
		return name + " (" + header.getAddress().getHostAddress() + ")";
	}
}
