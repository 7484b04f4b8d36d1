/*
 * Discover body of 10 bytes: the all-types value as a short at 0, a random int at 2, and zeros
 * after it.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.net.mcast.utils.MCastTools;

import java.util.Random;

public class BodyDiscover extends EpDatagramBody{

	public BodyDiscover(short companyId) {
	}

	@Override
	public String getDescription() {
		return null;
	}

	public static BodyDiscover getInstance() {
		return new BodyDiscover(MCastGlobals.BMX_MCAST_TYPE_ALL);
	}
	
	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[10];
		MCastTools.setShort(MCastGlobals.BMX_MCAST_TYPE_ALL, bytes, 0);
		// Each call draws a new random int, so two serializations of one body differ.
		MCastTools.setInt(new Random().nextInt(), bytes, 2);
		
		return bytes;
	}

}
