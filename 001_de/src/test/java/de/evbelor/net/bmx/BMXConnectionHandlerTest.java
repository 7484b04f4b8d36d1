/*
 * Runs a BMXConnection against a device process: the handler opens the link, the address table
 * fills the address objects, and live telegrams reach only the listeners of the matching address.
 * The device is then restarted at the same IP, and the test waits for the link to come back before
 * sending again. Events from the listener threads go through a blocking queue, so the test thread
 * can wait on them with timeouts.
 */
package de.evbelor.net.bmx;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.bmx.eibaddress2.EIBAddressListener2;
import de.evbelor.net.bmx.eibaddress2.EIBAddressObject2;
import de.evbelor.stub.device.DeviceProcess;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 21: connect to the stand-in, address table, live values to address objects, reconnect. */
class BMXConnectionHandlerTest {

	@Test
	void liveValuesReachTheirAddressObjectAndTheConnectionComesBack() throws Exception {
		DeviceProcess device = DeviceProcess.start();
		BMXConnection con = new BMXConnection(device.ip(), 4711, "test");
		// The handler is created offline; only the status change below makes it open the
		// connection.
		BMXConnectionHandler handler = new BMXConnectionHandler(con, BMXConnectionHandler.STATUS_OFFLINE);
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		try {
			con.addBMXListener(new BMXListenerAdapter() {
				public void socketConnectionEstablished() {
					events.add("established");
				}
			});
			handler.setConnectionStatus(this, BMXConnectionHandler.STATUS_ONLINE);
			// Waits at most 100 × 50 ms = 5 s for the address table, and then goes on either way;
			// the assertions that follow show whether it arrived.
			for (int i = 0; i < 100 && !con.addressTableIsCompleted(); i++) Thread.sleep(50);
			assertEquals("Device", con.getServerName());

			EIBAddressObject2 a = new EIBAddressObject2("1/1/1"), b = new EIBAddressObject2("1/1/2");
			handler.addAddressObjectAsListener(a);
			handler.addAddressObjectAsListener(b);
			// The value is checked before any listener is added, so it must have been set from the
			// address table when the object was registered.
			assertArrayEquals(new byte[] { 1 }, a.getLastTelegram().getData()); // from the address table
			a.addEIBAddressListener2(new EIBAddressListener2() {
				public void addressUpdated(EIBAddressObject2 source) {
					events.add("a " + source.getLastTelegram().getData()[0]);
				}
			});
			b.addEIBAddressListener2(new EIBAddressListener2() {
				public void addressUpdated(EIBAddressObject2 source) {
					events.add("b");
				}
			});
			// Length 8 and key 4, then address bytes 0x01 0x09 read low byte first (0x0901 = 2305
			// = 1/1/1), status function 2 and value 0x42, which the listener reports as 66.
			handler.sendPacket(new byte[] { 8, 0, 4, 0, 0x01, 0x09, 2, 0x42 }); // 1/1/1 = 0x42
			assertEquals("a 66", events.poll(5, TimeUnit.SECONDS));
			// Half a second with no further event shows that b did not react to a telegram for
			// 1/1/1 and that a was called only once.
			assertNull(events.poll(500, TimeUnit.MILLISECONDS));

			String ip = device.ip();
			device.stop();
			// The new process takes over the old IP, so the same connection object has to
			// reconnect to it.
			device = DeviceProcess.start("--ip", ip);
			assertTrue(await(events, "established", 30)); // the new stand-in's table may come first
			handler.sendPacket(new byte[] { 8, 0, 4, 0, 0x01, 0x09, 2, 0x07 });
			assertTrue(await(events, "a 7", 5));
		} finally {
			handler.closeConnection();
			device.stop();
		}
	}

	/**
	 * Takes events until the wanted one appears or the deadline passes, and drops every other
	 * event on the way. Each poll waits only for the time that is left; once that is zero or less,
	 * poll returns null at once if the queue is empty.
	 */
	private static boolean await(BlockingQueue<String> events, String event, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (e.equals(event)) return true;
		return false;
	}
}
