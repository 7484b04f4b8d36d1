/*
 * Empty bodies for both beacon callbacks, so a subclass overrides only the one it needs.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

public abstract class DatagramListenerAdapter implements DatagramListener {

	@Override
	public void receivedBeacon(Beacon beacon) {}

	@Override
	public void receivedBeacon(EpDatagram datagram) {}
}
