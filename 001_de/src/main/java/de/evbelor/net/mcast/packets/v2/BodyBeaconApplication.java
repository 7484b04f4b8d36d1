/*
 * Beacon body for application owners: it has no bytes and no description, so the datagram is the
 * header followed by zero padding.
 */
package de.evbelor.net.mcast.packets.v2;

public class BodyBeaconApplication extends EpDatagramBody {

	public static BodyBeaconApplication getInstance() {
		return new BodyBeaconApplication();
	}
	
	@Override
	public byte[] getBytes() {
		return new byte[0];
	}

	@Override
	public String getDescription() {
		return null;
	}

}
