/*
 * Decodes the body of a received version 2 beacon from fixed offsets after the header into named
 * properties, and builds the row text from the device name and a formatted serial number. Nothing
 * is serialized back: getBytes returns an empty array.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastTools;

import java.text.DecimalFormat;

public class BodyBeaconEP extends EpDatagramBody {

	public BodyBeaconEP(byte[] data, int offset) {
		setProperty("bSernr", MCastTools.getInt(data, offset));
		setProperty("bSysid", MCastTools.getShort(data, offset+4));
	
		// The short is split into 4, 4 and 8 bits: 0x1203 gives "1/2/3".
		short t = MCastTools.getShort(data, offset+6); 
		setProperty("bAddress", ((t & 0xf000) >> 12) + "/" + ((t & 0x0f00) >> 8) + "/" + (t & 0x00ff));
		
		setProperty("bName", MCastTools.getString(data, offset+8, 32));
		setProperty("bVersion", MCastTools.getString(data, offset+40, 16));
		setProperty("bBuild", MCastTools.getString(data, offset+56, 64));
		setProperty("bTime", MCastTools.getInt(data, offset+120));
		setProperty("bPortSsh", MCastTools.getShort(data, offset+124));
		setProperty("bPortHttp", MCastTools.getShort(data, offset+126));
		setProperty("bPortBmx", MCastTools.getShort(data, offset+128));
		setProperty("bPortUdp", MCastTools.getShort(data, offset+130));
		setProperty("bFlags", MCastTools.getShort(data, offset+132));
		setProperty("bFlashUsed", MCastTools.getInt(data, offset+134));
		setProperty("bFlashFree", MCastTools.getInt(data, offset+138));
		setProperty("bConfigureSystem", data[offset+142]);
		setProperty("bTtlOrig", data[offset+143]);
	}
	
	public String getCompleteVersion() {
		return getPropertyString("bVersion");
	}
	
	public String getSerialNrString() {
		// The letters form a literal prefix and the ten zeros pad the number: 42 becomes
		// BT0000000042.
		return (new DecimalFormat("BT0000000000")).format(getPropertyInteger("bSernr"));
	}
	
	@Override
	public String getDescription() {
		// Two beacons with the same name and serial number therefore count as one row in
		// EvbeLorList.
		return getPropertyString("bName") + " (" + getSerialNrString() + ")";
	}

	@Override
	public byte[] getBytes() {
		return new byte[0];
	}
}
