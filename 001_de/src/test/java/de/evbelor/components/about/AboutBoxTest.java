/*
 * Checks that the About dialog shows the name, firmware, serial number, IP address and ports that
 * HostInformation reads from a device process started with known values. AboutBox.showDialog runs
 * on its own thread, and the test only ends that thread by pressing OK, as the join and isAlive
 * check show. Meanwhile the test polls the open windows for the showing "About" dialog, flattens
 * its component tree with collect, and compares the label texts pairwise with the expected rows.
 * The OK button is clicked on the event thread, and the test then checks that the call returned
 * and the dialog is hidden.
 */
package de.evbelor.components.about;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.net.HostInformation;
import de.evbelor.stub.device.DeviceProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Job 13: the About box shows what HostInformation read from the device. */
class AboutBoxTest {

	/**
	 * Walks depth-first and adds each component before its children, so labels come out in tree
	 * order; the fixed offsets in the expected array depend on that order.
	 */
	static void collect(Component c, List<Component> into) {
		into.add(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, into);
	}

	@Test
	void showsTheDevicesInformationUntilOk() throws Exception {
		DeviceProcess device = DeviceProcess.start("--serial", "42", "--name", "Office", "--version", "3.1.4",
				"--ssh", "2022", "--bmx", "4800", "--udp", "4801");
		try {
			final HostInformation hi = new HostInformation(device.ip(), 8080);
			Thread shower = new Thread() {
				public void run() {
					AboutBox.showDialog(null, hi);
				}
			};
			shower.start();
			JDialog dlg = null;
			// Polls up to 100 times at 100 ms, about ten seconds; if no dialog shows, dlg stays
			// null, the walk finds nothing and the first texts.get fails the test.
			for (int i = 0; i < 100 && dlg == null; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "About".equals(((JDialog) w).getTitle()))
						dlg = (JDialog) w;
				Thread.sleep(100);
			}
			List<Component> all = new ArrayList<Component>();
			collect(dlg, all);
			List<String> texts = new ArrayList<String>();
			JButton ok = null;
			for (Component c : all) {
				if (c instanceof JLabel) texts.add(((JLabel) c).getText());
				// ok keeps the last JButton met in the walk, and the test expects that to be the
				// OK button.
				if (c instanceof JButton) ok = (JButton) c;
			}
			// Serial "42" is expected as "BT0000000042", so the dialog shows a prefixed,
			// zero-padded form of the serial rather than the raw value.
			String[] expected = { AboutBox.LABEL_NAME, "Office", AboutBox.LABEL_FIRMWARE, "3.1.4",
					AboutBox.LABEL_SERIALNR, "BT0000000042", AboutBox.LABEL_IPADDRESS, device.ip(),
					AboutBox.LABEL_PORT_HTTP, "8080", AboutBox.LABEL_PORT_SSH, "2022",
					AboutBox.LABEL_PORT_BMX_TCP, "4800", AboutBox.LABEL_PORT_BMX_UDP, "4801" };
			// the image first, then name and value in rows
			for (int i = 0; i < expected.length; i++)
				assertEquals(expected[i], texts.get(i + 1));
			assertEquals("OK", ok.getText());
			final JButton button = ok;
			// The click runs on the event thread, and invokeAndWait makes sure it has finished
			// before the join starts.
			EventQueue.invokeAndWait(new Runnable() { public void run() { button.doClick(); } });
			// Waits at most 5 s; if the call is still blocked, the thread stays alive and the next
			// assertion fails.
			shower.join(5000);
			assertFalse(shower.isAlive());
			assertFalse(dlg.isShowing());
			// The Java version is looked up anywhere among the labels, because it lies outside the
			// fixed name and value rows checked above.
			assertTrue(texts.contains(System.getProperty("java.version")));
		} finally {
			// Stopping in finally ends the device process even when an assertion fails.
			device.stop();
		}
	}
}
