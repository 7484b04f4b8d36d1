/*
 * Callback through which a Device reports a change of its state.
 */
package de.pelravan.updatetool.discovery;

public interface DeviceUpdateListener {
	
	public void deviceUpdated(Device device, boolean de_select);
}
