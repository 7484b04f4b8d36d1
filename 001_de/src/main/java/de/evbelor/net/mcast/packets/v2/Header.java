/*
 * Version 2 datagram header held as named properties. One constructor parses received bytes,
 * getInstance fills an outgoing header, and getBytes writes the fields back at the offsets the
 * parser reads, so parsing getBytes output gives back the same values.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;
import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.net.mcast.utils.MCastTools;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Header extends DataContainer {
	
	public Header() {
	}
	
	public Header(byte[] data, int offset) {
		/*The header fields occupy the first 22 bytes*/
		setProperty("hMagic", data[offset] & 0xff);
		setProperty("hVersion", data[1 + offset] & 0xff);
		setProperty("hCommand", MCastTools.getShort(data, (2+offset)));
		setProperty("hMac", MCastTools.getBytes(data, (6+offset), 6));
		setProperty("hType", MCastTools.getShort(data, (12+offset)));
		setProperty("hIP", MCastTools.getBytes(data, (14+offset), 4));
		setProperty("hNetmask", MCastTools.getBytes(data, (18+offset), 4));
	}
	
	public static Header getInstance(short command, short ownerType) {
		Header h = new Header();
		h.setProperty("hMagic", MCastGlobals.BMX_MCAST_MAGIC);
		h.setProperty("hVersion", MCastGlobals.BMX_MCAST_VERSION);
		h.setProperty("hCommand", command);
		// MAC and netmask are sent as zeros; hIP carries the local host address.
		h.setProperty("hMac", new byte[6]);
		h.setProperty("hType", ownerType);
		try {
			h.setProperty("hIP", InetAddress.getLocalHost().getAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		h.setProperty("hNetmask", new byte[4]);
		
		return h;
	}
	

	
	public byte[] getBytes() {
	
		byte[] t = new byte[MCastGlobals.HEADER_DATA_LENGTH];
		
		t[0] = getPropertyByte("hMagic");
		t[1] = getPropertyByte("hVersion");
		MCastTools.setShort(getPropertyShort("hCommand"), t, 2);
		MCastTools.setBytes(getPropertyByteArray("hMac"), t, 6, 6);
		MCastTools.setShort(getPropertyShort("hType"), t, 12);
		MCastTools.setBytes(getPropertyByteArray("hIP"), t, 14, 4);
		MCastTools.setBytes(getPropertyByteArray("hNetmask"), t, 18, 4);
		
		return t;
	}
	
	
	
}
