/*
 * Callback contract for received multicast datagrams: one method per beacon format, plus a JSON
 * hook that does nothing unless overridden.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.net.InetAddress;

public interface DatagramListener {

	public void receivedBeacon(Beacon beacon);
	
	public void receivedBeacon(EpDatagram datagram);

	public default void receivedJSON(EpDatagram datagram, InetAddress address, int port) {}
	
}
