/*
 * Drives the EpDiscovery window against a device process, finding Swing components by walking the
 * window tree and polling every 100 ms for list entries and dialogs. One test checks the detail
 * fields and the browser URL, and that refresh empties the list and fills it again. The other
 * takes the network setup dialog through each rejection before a valid save renames the device.
 * The device and the window are created before each test and disposed after it, so the tests share
 * no state.
 */
package de.evbelor.tools;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.mcast.EvbeLorList;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.stub.device.DeviceProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: the network tool against the device stand-in (needs DISPLAY). */
class EpDiscoveryTest {
	DeviceProcess device;
	EpDiscovery tool;
	EvbeLorList list;

	@BeforeEach
	void start() throws Exception {
		// A non-default HTTP port and an admin password let the tests check the URL and the
		// password check.
		device = DeviceProcess.start("--serial", "42", "--name", "Office", "--http", "8081", "--admin-password", "secret");
		EventQueue.invokeAndWait(() -> {
			tool = new EpDiscovery();
			tool.setVisible(true);
		});
		// Read after invokeAndWait has returned, when the window is built.
		list = all(tool, EvbeLorList.class).get(0);
	}

	@AfterEach
	void stop() throws Exception {
		device.stop();
		EventQueue.invokeAndWait(() -> tool.dispose());
	}

	@Test
	void selectionFillsFieldsOpensBrowserAndRefreshRefills() throws Exception {
		int i = waitForEntry("Office (BT0000000042)");
		EventQueue.invokeAndWait(() -> list.setSelectedIndex(i));
		List<JTextField> fields = all(tool, JTextField.class);
		// The fields in tree order: IP, firmware version, the --http value 8081, then 2222.
		assertEquals(device.ip(), fields.get(0).getText());
		assertEquals("3.1.0", fields.get(1).getText());
		assertEquals("8081", fields.get(2).getText());
		assertEquals("2222", fields.get(3).getText());

		String log = System.getenv("BROWSER_LOG");
		Files.deleteIfExists(Paths.get(log));
		EventQueue.invokeAndWait(() -> button(tool, Messages.getString("action.open_in_browser")).doClick());
		for (int n = 0; n < 50 && (!Files.exists(Paths.get(log)) || Files.size(Paths.get(log)) == 0); n++) Thread.sleep(100);
		assertEquals("http://" + device.ip() + ":8081", Files.readAllLines(Paths.get(log)).get(0));

		EventQueue.invokeAndWait(() -> button(tool, Messages.getString("action.refresh")).doClick());
		// Refresh is expected to empty the list; the loop waits up to 2.5 seconds for that before
		// the entry must come back.
		for (int n = 0; n < 50 && list.getModel().getSize() > 0; n++) Thread.sleep(50);
		assertEquals(0, list.getModel().getSize());
		waitForEntry("Office (BT0000000042)");
	}

	@Test
	void networkSetupChecksSecretsAndSavesName() throws Exception {
		int i = waitForEntry("Office (BT0000000042)");
		EventQueue.invokeAndWait(() -> list.setSelectedIndex(i));
		EventQueue.invokeAndWait(() -> button(tool, Messages.getString("action.network_setup")).doClick());

		// The dialog shows the current name Office; this pass types Attic but gives a wrong admin
		// password, so the save must be refused.
		assertEquals("Office", fill(dialog(Messages.getString("property.ssh_string")), "evbelor", "wrong", "Attic", null));
		close(dialog(Messages.getString("message.wrong_admin_pw")));
		// A wrong SSH string with the right password gets its own message; name and IP stay as the
		// dialog shows them.
		fill(dialog(Messages.getString("property.ssh_string")), "other", "secret", null, null);
		close(dialog(Messages.getString("message.invalid_ssh_string")));
		// An IP with three parts fails validation; the last pass uses the device's own IP, and the
		// save is expected to keep the name Attic from the first pass.
		fill(dialog(Messages.getString("property.ssh_string")), "evbelor", "secret", null, "10.231.0");
		close(dialog(Messages.getString("validation.ip_invalid")));
		fill(dialog(Messages.getString("property.ssh_string")), "evbelor", "secret", null, device.ip());
		close(dialog(Messages.getString("message.saved_successfully")));
		// Allows only one second for the device to print that it saved the configuration.
		assertTrue(device.waitFor("configuration saved", 1000));
		waitForEntry("Attic (BT0000000042)");
	}

	/** Fills the configuration dialog and presses OK; returns the name it showed. */
	String fill(JDialog d, String ssh, String admin, String name, String ip) throws Exception {
		String[] shown = new String[1];
		EventQueue.invokeAndWait(() -> {
			// Password fields are JTextFields too, so they are removed from the text field list;
			// the name field then comes first and the IP second.
			List<JPasswordField> secrets = all(d, JPasswordField.class);
			secrets.get(0).setText(ssh);
			secrets.get(1).setText(admin);
			List<JTextField> fields = all(d, JTextField.class);
			fields.removeAll(secrets);
			shown[0] = fields.get(0).getText();
			if (name != null) fields.get(0).setText(name);
			if (ip != null) fields.get(1).setText(ip);
			button(d, "OK").doClick();
		});
		return shown[0];
	}

	void close(JDialog d) throws Exception {
		EventQueue.invokeAndWait(() -> button(d, "OK").doClick());
	}

	/** The visible dialog that shows this text. */
	static JDialog dialog(String text) throws InterruptedException {
		// Waits up to ten seconds for a visible dialog with a label containing the text; labels
		// with null text are skipped.
		for (int n = 0; n < 100; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible())
					for (JLabel l : all(w, JLabel.class))
						if (l.getText() != null && l.getText().contains(text)) return (JDialog) w;
			Thread.sleep(100);
		}
		return fail("no dialog with " + text);
	}

	int waitForEntry(String text) throws InterruptedException {
		for (int n = 0; n < 100; n++) {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				Object o = list.getModel().getElementAt(i);
				// List entries are EpDatagrams; one counts only when isReachable returns 1, and
				// its index is returned for setSelectedIndex.
				if (o.toString().equals(text) && ((EpDatagram) o).isReachable() == 1) return i;
			}
			Thread.sleep(100);
		}
		return fail("no reachable entry " + text);
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		return fail("no button " + text);
	}

	/**
	 * Collects the children of c depth first, without c itself, unlike the version in
	 * UpdateToolTest.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}
}
