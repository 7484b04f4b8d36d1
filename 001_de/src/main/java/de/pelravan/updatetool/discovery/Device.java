package de.pelravan.updatetool.discovery;

import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tracks one discovered device by its newest datagram and reports every change of rescue mode,
 * reachability or active state to its listener.
 */
public class Device {
	
	private DeviceUpdateListener updateListener;
	
	private long lastBeaconTime;
	private long ignoreTime;
	
	private EpDatagram lastDatagram;
	private int reachable;
	private boolean rescueMode;
	private boolean active;
	
	
	/**
	 * Rescue mode and reachability are copied from the first datagram before setNewDatagram runs,
	 * so that datagram reports no change.
	 */
	public Device(EpDatagram datagram, DeviceUpdateListener updateListener){
		this.updateListener = updateListener;
		
		rescueMode = datagram.isInRescueMode();
		reachable = datagram.isReachable();
		
		setNewDatagram(datagram);
	}
	
	
	public void setNewDatagram(EpDatagram dg){
		lastDatagram = dg;
		lastBeaconTime = System.currentTimeMillis();
		active = true;
		
		if (rescueMode != dg.isInRescueMode()){
			rescueMode = dg.isInRescueMode();
			// Leaving rescue mode passes true for de_select. Entering it passes false.
			updateListener.deviceUpdated(this, !dg.isInRescueMode());
		}
		
		dg.testReachable(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Compares against lastDatagram, which may already be newer than dg when this
				// callback runs.
				if (reachable != lastDatagram.isReachable()){
					reachable = lastDatagram.isReachable();
					updateListener.deviceUpdated(Device.this, false);
				}
			}
		});
	}
	
	/**
	 * Treats the device as inactive for the given number of seconds.
	 * @param seconds duration to ignore the device
	 */
	public void setIgnoreSeconds(int seconds){
		// Example: 10 seconds sets ignoreTime to now + 10000 ms. Until then testTimeout reports
		// the device inactive.
		ignoreTime = System.currentTimeMillis() + seconds * 1000;
		updateListener.deviceUpdated(this, false);
	}
	
	/**
	 * Updates the active state: the device is active if it is not being ignored and the last
	 * beacon/keepalive was received less than the given timeout ago.
	 * @param seconds timeout
	 */
	public void testTimeout(int seconds) {
		// Example: with 35, a device whose last beacon is 35000 ms old or older becomes inactive.
		boolean active = ((System.currentTimeMillis() > ignoreTime) && (System.currentTimeMillis() - lastBeaconTime < seconds * 1000));
		
		if (active != this.active){
			this.active = active;
			updateListener.deviceUpdated(Device.this, false);
		}
	}
	
	
	public EpDatagram getLastDatagram() {
		return lastDatagram;
	}
	
	public int isReachable() {
		return reachable;
	}
	
	public boolean isInRescueMode() {
		return rescueMode;
	}
	
	public boolean isActive(){
		return active;
	}

	public String toString(){
		return lastDatagram.toString();
	}
}
