/*
 * Callback that an address object fires, passing itself, after it accepts a newer telegram.
 */
package de.evbelor.net.bmx.eibaddress2;

public interface EIBAddressListener2 {

	public void addressUpdated(EIBAddressObject2 source);
}
