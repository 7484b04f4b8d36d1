/*
 * Tests Device directly with beacon datagrams built in memory: how its rescue flag follows the
 * beacons, when the listener is asked to deselect, and how testTimeout and setIgnoreSeconds make
 * it inactive.
 */
package de.pelravan.updatetool.discovery;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.mcast.packets.v2.EpDatagram;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Device's rescue-mode and timeout changes, and what it tells its listener. */
class DeviceTest {
	/**
	 * Builds a 192-byte EpDatagram; rescue and normal beacons differ only in the short at offset
	 * 22 + 132, which is 0x100 for rescue.
	 */
	static EpDatagram beacon(boolean rescue) {
		ByteBuffer b = ByteBuffer.allocate(192);
		b.put(0, (byte) 3).put(1, (byte) 2).putShort(2, (short) 2).putShort(12, (short) 2);
		b.put(14, (byte) 127).put(17, (byte) 1);
		b.putInt(22, 43).putShort(22 + 132, (short) (rescue ? 0x100 : 0));
		return new EpDatagram(b.array(), 0);
	}

	@Test
	void rescueModeChangesDeselectOnlyWhenLeaving() {
		final List<Boolean> deselect = new ArrayList<Boolean>();
		Device d = new Device(beacon(true), new DeviceUpdateListener() {
			public void deviceUpdated(Device device, boolean de_select) {
				if (de_select) deselect.add(de_select);
			}
		});
		assertTrue(d.isInRescueMode());
		d.setNewDatagram(beacon(true));
		assertEquals(0, deselect.size());
		d.setNewDatagram(beacon(false));
		assertFalse(d.isInRescueMode());
		// Only leaving rescue mode asks for deselection; staying in it or entering it again adds
		// none.
		assertEquals(1, deselect.size());
		d.setNewDatagram(beacon(true));
		assertTrue(d.isInRescueMode());
		assertEquals(1, deselect.size());
	}

	@Test
	void timeoutAndIgnoreMakeInactive() throws Exception {
		final List<Boolean> active = new ArrayList<Boolean>();
		Device d = new Device(beacon(false), new DeviceUpdateListener() {
			public void deviceUpdated(Device device, boolean de_select) {
				synchronized (active) {
					active.add(device.isActive());
				}
			}
		});
		d.testTimeout(35);
		assertTrue(d.isActive());
		// After more than a second without a beacon, testTimeout(1) makes the device inactive and
		// tells the listener, which records false.
		Thread.sleep(1100);
		d.testTimeout(1);
		assertFalse(d.isActive());
		assertTrue(active.contains(false));
		d.setNewDatagram(beacon(false));
		assertTrue(d.isActive());
		// While the device is ignored, even the limit of 35 that passed before makes it inactive.
		d.setIgnoreSeconds(10);
		d.testTimeout(35);
		assertFalse(d.isActive());
	}
}
