/*
 * Checks that BmxMonitorController fills its MonitorModel from a device process over BMX. An
 * anonymous subclass puts each finished action ID into a blocking queue, so the test can wait for
 * the refreshes to end. Between the status table refresh and the history refresh, a second
 * BMXConnection sends a value, so the history holds one telegram more. addresses drains the event
 * queue before reading the model.
 */
package de.evbelor.components.monitor;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.bmx.BMXConnection;
import de.evbelor.net.bmx.BMXConnectionHandler;
import de.evbelor.stub.device.DeviceProcess;

import java.awt.EventQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 22: the monitor's model fills with the status table and the history. */
class BmxMonitorControllerTest {

	@Test
	void fillsStatusTableAndHistory() throws Exception {
		DeviceProcess device = DeviceProcess.start();
		final BlockingQueue<Integer> finished = new LinkedBlockingQueue<Integer>();
		BMXConnectionHandler handler = new BMXConnectionHandler(new BMXConnection(device.ip(), 4711, "test"), 0);
		try {
			BmxMonitorController monitor = new BmxMonitorController(handler) {
				protected void actionStarted(int actionID) {
				}

				protected void actionFinished(int actionID) {
					finished.add(actionID);
				}

				protected void actionCanceled(int actionID) {
				}
			};
			monitor.refreshStatusTable();
			// poll returns null after 5 s, so a refresh that never finishes fails the assertion
			// instead of hanging the test.
			assertEquals(BmxMonitorController.ACTION_REFRESH_STATUS_TABLE, finished.poll(5, TimeUnit.SECONDS));
			assertEquals("2305 2306 4101", addresses(monitor.getModel()));

			BMXConnection other = new BMXConnection(device.ip(), 4711, "other");
			other.openSocket();
			other.sendPacket(new byte[] { 8, 0, 4, 0, 0x01, 0x09, 2, 0x42 }); // 1/1/1 = 0x42
			// Waits for the device's log line, so the history is refreshed only after the device
			// has taken the value.
			assertTrue(device.waitFor("BMX: value for 1/1/1", 5000));
			other.closeSocket();

			monitor.refreshHistory();
			assertEquals(BmxMonitorController.ACTION_REFRESH_HISTORY, finished.poll(5, TimeUnit.SECONDS));
			// The refreshed history keeps the three status entries and appends the new telegram,
			// whose address equals the first one.
			assertEquals("2305 2306 4101 2305", addresses(monitor.getModel()));
		} finally {
			device.stop();
		}
	}

	private static String addresses(MonitorModel<de.evbelor.net.bmx.BMXTelegram> model) throws Exception {
		// The empty task returns only after every event queued before it, so model updates posted
		// to the event thread are done before the model is read.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < model.getSize(); i++)
			s.append(i > 0 ? " " : "").append(model.getElementAt(i).getAddress());
		return s.toString();
	}
}
