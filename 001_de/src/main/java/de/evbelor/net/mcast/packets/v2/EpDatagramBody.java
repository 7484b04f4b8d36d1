/*
 * Base for datagram bodies: a property container that serializes itself and supplies a display
 * text.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;

public abstract class EpDatagramBody extends DataContainer {

	public abstract byte[] getBytes();
	
	public abstract String getDescription();

	
}
