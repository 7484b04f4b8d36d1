/*
 * Checks device discovery over multicast: two device processes send beacons, and EvbeLorList fills
 * its model from a MulticastThread listening with owner type 64. A second test interrupts the
 * thread and checks that it ends together with the receiving threads it started.
 */
package de.evbelor.net.mcast;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.stub.device.DeviceProcess;

import java.util.Set;

import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/** Job 9: the device list fills from the stand-ins' beacons (network tool's owner type 64). */
class DiscoveryTest {

	@Test
	void listsDevicesFromBeacons() throws Exception {
		DeviceProcess office = DeviceProcess.start("--serial", "42", "--name", "Office", "--http", "8081", "--ssh", "2201");
		// The second device is in rescue mode and also sends protocol-1 beacons, so it is listed
		// twice: once by serial and once by IP.
		DeviceProcess cellar = DeviceProcess.start("--serial", "43", "--name", "Cellar", "--rescue", "--v1");
		try {
			MulticastThread mt = new MulticastThread(MulticastThread.DEFAULT_IP, 1735, (short) 64);
			mt.start();
			EvbeLorList list = new EvbeLorList(mt);
			list.startListening((short) 64);
			EpDatagram o = (EpDatagram) waitForEntry(list, "Office (BT0000000042)");
			EpDatagram c = (EpDatagram) waitForEntry(list, "Cellar (BT0000000043)");
			// The protocol-1 entry shows the sender IP instead of the serial and is a Beacon, not
			// an EpDatagram.
			assertTrue(waitForEntry(list, "Cellar (" + cellar.ip() + ")") instanceof Beacon);
			assertEquals(office.ip(), o.getHeader().getInetAddress("hIP").getHostAddress());
			assertEquals(2, o.getHeader().getPropertyShort("hType"));
			assertEquals(8081, o.getBody().getPropertyShort("bPortHttp"));
			assertEquals(2201, o.getBody().getPropertyShort("bPortSsh"));
			assertFalse(o.isInRescueMode());
			assertTrue(c.isInRescueMode());
			// Reachability is filled in later than the entry itself, so the test polls for up to
			// 100 × 100 ms = 10 s.
			for (int i = 0; i < 100 && o.isReachable() != 1; i++) Thread.sleep(100);
			assertEquals(1, o.isReachable());
			// Three entries: the office device, plus the cellar device once per protocol.
			assertEquals(3, list.getModel().getSize());
		} finally {
			office.stop();
			cellar.stop();
		}
	}

	/** An interrupt ends the thread and its receiving threads. */
	@Test
	void interruptEndsReceivers() throws Exception {
		// Threads that already ran before the test are recorded here, so only receivers started by
		// this MulticastThread are checked afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		MulticastThread mt = new MulticastThread(MulticastThread.DEFAULT_IP, 1735, (short) 64);
		mt.start();
		// The pause gives the thread time to start its receiving threads before the interrupt.
		Thread.sleep(1500);
		mt.interrupt();
		mt.join(5000);
		assertFalse(mt.isAlive());
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("MulticastSocket_")) {
				t.join(5000);
				assertFalse(t.isAlive(), t.getName());
			}
	}

	static Object waitForEntry(EvbeLorList list, String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ListModel model = list.getModel();
			for (int j = 0; j < model.getSize(); j++)
				if (model.getElementAt(j).toString().equals(text)) return model.getElementAt(j);
			Thread.sleep(100);
		}
		// fail always throws; the return only lets the method compile with a return type.
		return fail("no entry " + text);
	}
}
