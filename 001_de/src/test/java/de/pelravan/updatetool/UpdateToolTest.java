/*
 * Drives the update tool's Swing window, started through its main method, against two device
 * processes: Office in normal mode and Cellar in rescue mode. The tests find components by walking
 * the window tree and poll every 100 ms for list entries, dialogs and status text. They run in
 * @Order sequence and share static state: the window, its panels, the device list and a temporary
 * folder of firmware files. Later tests rely on earlier ones; for example, Cellar stays in rescue
 * mode until the last test updates it. Each read or change of a component runs on the event thread
 * through edt or invokeAndWait, while clicks that open modal dialogs go through invokeLater so the
 * test thread is not blocked.
 */
package de.pelravan.updatetool;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.sftp.TrustHostKeys;
import de.evbelor.stub.device.DeviceProcess;
import de.pelravan.updatetool.discovery.Device;
import de.pelravan.updatetool.discovery.DiscoveryPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 1-8: the update tool, started by its main, against two device stand-ins (needs DISPLAY). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(TrustHostKeys.class)
class UpdateToolTest {
	/**
	 * Keeps the JVM's default locale so stop can restore it after the tests switch to German and
	 * then UK.
	 */
	static Locale locale = Locale.getDefault();
	static DeviceProcess office, cellar;
	static UpdateTool tool;
	static JList list;
	static DiscoveryPanel discovery;
	static UpdatePanel update;
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		office = DeviceProcess.start("--serial", "42", "--name", "Office");
		// Cellar gets --rescue, which brings up the update card; Office stays normal and shows the
		// preparation card.
		cellar = DeviceProcess.start("--serial", "43", "--name", "Cellar", "--rescue");
		// Set before main so the window loads German messages and help, which test 1 checks.
		Locale.setDefault(Locale.GERMANY);
		UpdateTool.main(new String[0]);
		// main hands back no window, so the loop searches all windows for the UpdateTool, sleeping
		// 100 ms between passes, for up to 100 passes.
		for (int i = 0; i < 100 && tool == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof UpdateTool) tool = (UpdateTool) w;
		EventQueue.invokeAndWait(() -> {}); // until main's window is built
		// get(0) takes the first match in depth-first order, so each lookup relies on its panel or
		// list being the first of its type in the tree.
		discovery = all(tool, DiscoveryPanel.class).get(0);
		update = all(tool, UpdatePanel.class).get(0);
		list = all(discovery, JList.class).get(0);
		dir = Files.createTempDirectory("h6fw");
		// fw.bin and ipc.bin get right .md5 files, bad.bin a wrong one and nomd5.bin none, which
		// gives test 7 one dialog per case.
		firmware("fw.bin", "ep2", "3.2.0", true);
		firmware("bad.bin", "ep2", "3.2.0", false);
		firmware("ipc.bin", "ipc", "1.7.0", true);
		Files.write(dir.resolve("nomd5.bin"), "type=\"ep2\"\nversion=\"3.2.0\"\n\nimage".getBytes(StandardCharsets.ISO_8859_1));
	}

	@AfterAll
	static void stop() throws Exception {
		Locale.setDefault(locale);
		office.stop();
		cellar.stop();
		EventQueue.invokeAndWait(() -> tool.dispose());
	}

	/** A firmware file: header, 200 KB image, and its .md5 (right or wrong). */
	static void firmware(String name, String type, String version, boolean rightMd5) throws Exception {
		byte[] head = ("type=\"" + type + "\"\nversion=\"" + version + "\"\n\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] bin = new byte[head.length + 200000];
		System.arraycopy(head, 0, bin, 0, head.length);
		// Fills the 200000-byte image with a repeating 0 to 255 pattern; test 11 expects the
		// progress bar to reach the whole file size, header included.
		for (int i = head.length; i < bin.length; i++) bin[i] = (byte) i;
		Files.write(dir.resolve(name), bin);
		StringBuilder hex = new StringBuilder();
		// A wrong checksum comes from hashing only the header; the line uses md5sum's layout of
		// hash, two spaces and name.
		for (byte b : MessageDigest.getInstance("MD5").digest(rightMd5 ? bin : head)) hex.append(String.format("%02x", b));
		Files.write(dir.resolve(name + ".md5"), (hex + "  " + name + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	@Order(1)
	void windowHasTitleIconAndLocalHelp() throws Exception {
		// The bundle found for Locale.GERMANY reports GERMAN, the locale of the file it loaded.
		assertEquals(Locale.GERMAN, UpdateTool.messages.getLocale());
		assertEquals(UpdateTool.messages.getString("UpdateTool.title"), tool.getTitle());
		assertNotNull(tool.getIconImage());
		assertTrue(all(tool, JTextPane.class).get(0).getPage().toString().endsWith("help/help_de.html"));
		// A window built on the event thread after the switch to UK must load the default
		// help.html instead of the German page.
		Locale.setDefault(Locale.UK);
		UpdateTool english = edt(() -> new UpdateTool());
		assertTrue(all(english, JTextPane.class).get(0).getPage().toString().endsWith("help/help.html"));
		EventQueue.invokeAndWait(() -> english.dispose());
	}

	@Test
	@Order(2)
	void discoveryListsStandInsWithRescueMode() throws Exception {
		assertFalse(device("Office (BT0000000042)").isInRescueMode());
		assertTrue(device("Cellar (BT0000000043)").isInRescueMode());
		// Checked after both lookups, because device waits until each entry is listed and
		// reachable.
		assertEquals(2, list.getModel().getSize());
	}

	@Test
	@Order(3)
	void selectionShowsDetails() throws Exception {
		select(device("Office (BT0000000042)"));
		List<String> texts = new ArrayList<String>();
		for (JTextField f : all(discovery, JTextField.class)) texts.add(f.getText());
		// The discovery text fields in component order: IP, serial text, firmware version, then
		// the four numbers the device reports.
		assertEquals(List.of(office.ip(), "BT0000000042", "3.1.0", "8080", "2222", "4711", "4712"), texts);
	}

	@Test
	@Order(4)
	void ledTestReachesDevice() throws Exception {
		select(device("Office (BT0000000042)"));
		click(discovery, "DiscoveryPanel.led_test");
		// The success pane is closed with OK first, then the device output is polled for up to
		// five seconds for the LED test line.
		answer("DiscoveryPanel.led_test.success", JOptionPane.OK_OPTION);
		assertTrue(office.waitFor("LED test", 5000));
	}

	@Test
	@Order(5)
	void openInBrowserReachesBrowserStandIn() throws Exception {
		// Needs BROWSER_LOG in the environment; deleting the file first makes the loop wait up to
		// five seconds for a fresh line.
		Path log = Paths.get(System.getenv("BROWSER_LOG"));
		Files.deleteIfExists(log);
		select(device("Office (BT0000000042)"));
		click(discovery, "DiscoveryPanel.open_in_browser");
		for (int n = 0; n < 50 && (!Files.exists(log) || Files.size(log) == 0); n++) Thread.sleep(100);
		assertEquals("http://" + office.ip() + ":8080", Files.readAllLines(log).get(0));
	}

	@Test
	@Order(6)
	void preparationCardForNormalDevice() throws Exception {
		select(device("Office (BT0000000042)"));
		PreparationPanel prep = all(tool, PreparationPanel.class).get(0);
		// Selecting a device that is not in rescue mode shows the preparation card and hides the
		// update panel.
		assertTrue(prep.isShowing());
		assertFalse(update.isShowing());
		assertTrue(text(prep).contains("Office (BT0000000042)"));
	}

	@Test
	@Order(7)
	void fileCheckOfUpdateCard() throws Exception {
		select(device("Cellar (BT0000000043)"));
		assertTrue(update.isShowing());
		// Each choose starts the MD5 check, which shows a pane; the wrong checksum and the missing
		// .md5 file are answered No and leave Start disabled.
		choose("bad.bin");
		answer("UpdatePanel.md5.chksum_error", JOptionPane.NO_OPTION);
		assertFalse(startButton().isEnabled());
		choose("nomd5.bin");
		answer("UpdatePanel.md5.chksum_file_not_found", JOptionPane.NO_OPTION);
		assertFalse(startButton().isEnabled());
		choose("ipc.bin");
		answer("UpdatePanel.md5.success", JOptionPane.OK_OPTION);
		// ipc.bin passes the checksum but has type ipc, which Cellar's serial does not take, so
		// the status names the missing ep2 firmware.
		assertStatus("UpdatePanel.status.no_ep2_firmware");
		assertFalse(startButton().isEnabled());
		choose("fw.bin");
		answer("UpdatePanel.md5.success", JOptionPane.OK_OPTION);
		assertStatus("UpdatePanel.status.ready");
		assertTrue(startButton().isEnabled());
		List<JTextField> fields = all(update, JTextField.class);
		// Field 0 is the file path that select clears; fields 1 and 2 show the type and version
		// read from the header.
		assertEquals("ep2", fields.get(1).getText());
		assertEquals("3.2.0", fields.get(2).getText());
	}

	/** Serial rules: a BT09 (IPC) device takes only ipc firmware. */
	@Test
	@Order(8)
	void firmwareTypeFollowsSerial() throws Exception {
		// Serial 900000001 is shown as BT0900000001, a BT09 serial; the process is stopped in
		// finally even if an assertion fails.
		DeviceProcess ipc = DeviceProcess.start("--serial", "900000001", "--name", "Ipc", "--rescue");
		try {
			select(device("Ipc (BT0900000001)"));
			choose("fw.bin");
			answer("UpdatePanel.md5.success", JOptionPane.OK_OPTION);
			assertStatus("UpdatePanel.status.no_ipc_firmware");
			assertFalse(startButton().isEnabled());
			choose("ipc.bin");
			answer("UpdatePanel.md5.success", JOptionPane.OK_OPTION);
			assertStatus("UpdatePanel.status.ready");
		} finally {
			ipc.stop();
		}
	}

	@Test
	@Order(9)
	void wrongStringEndsInWrongStringMessage() throws Exception {
		checkedFirmware();
		click(update, "UpdatePanel.btn_start");
		// After a wrong string, an error pane mentioning the secure connection appears first, then
		// the login dialog comes back with an Invalid evbeLor String label and is cancelled.
		unlock("wrong");
		JOptionPane error = pane("secure connection");
		EventQueue.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
		JDialog login = edt(() -> dialogWith(JPasswordField.class));
		// The dialog is looked up once; the loop reads its labels again until the text appears,
		// for up to five seconds.
		for (int n = 0; n < 50 && !edt(() -> text(login)).contains("Invalid evbeLor String"); n++) Thread.sleep(100);
		EventQueue.invokeAndWait(() -> button(login, "Cancel").doClick());
		// The key's text is cut at its first %, so only the fixed part before any filled-in value
		// is matched; the full message must contain (2222).
		JOptionPane p = pane(UpdateTool.messages.getString("UpdatePanel.message.wrong_string").replaceAll("%.*", ""));
		assertTrue(String.valueOf(p.getMessage()).contains("(2222)"));
		EventQueue.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
		// Cellar must have installed nothing, since test 11 still needs it in rescue mode.
		assertFalse(cellar.output().contains("installed"));
	}

	/** A selected device that times out takes Start away, on the event thread. */
	@Test
	@Order(10)
	void timedOutDeviceDisablesStart() throws Exception {
		checkedFirmware();
		Device d = device("Cellar (BT0000000043)");
		List<Boolean> onEdt = new ArrayList<Boolean>();
		// Records the thread of each change to Start's enabled property; exactly one change, made
		// on the event thread, is expected.
		startButton().addPropertyChangeListener("enabled", e -> onEdt.add(EventQueue.isDispatchThread()));
		// Ignoring the device for 2 seconds makes it inactive; the first loop waits for that, and
		// the second waits for it to become active again.
		EventQueue.invokeAndWait(() -> d.setIgnoreSeconds(2));
		for (int n = 0; n < 50 && d.isActive(); n++) Thread.sleep(100);
		// Read while the device is inactive but asserted only after it is active again, so a
		// failing assertion doesn't leave Cellar inactive for test 11.
		boolean enabled = startButton().isEnabled();
		for (int n = 0; n < 50 && !d.isActive(); n++) Thread.sleep(100); // active again for the next test
		assertFalse(enabled);
		assertEquals(List.of(true), onEdt);
	}

	@Test
	@Order(11)
	void updateRunsToSuccessAndDeviceReportsNewVersion() throws Exception {
		Device d = device("Cellar (BT0000000043)");
		checkedFirmware();
		JProgressBar progress = all(update, JProgressBar.class).get(0);
		int[] top = new int[1];
		// Keeps the highest value the bar reaches, which must equal fw.bin's byte count, so the
		// bar counts bytes sent.
		progress.addChangeListener(e -> top[0] = Math.max(top[0], progress.getValue()));
		click(update, "UpdatePanel.btn_start");
		unlock("evbelor");
		answer("UpdatePanel.message.success", JOptionPane.OK_OPTION);
		// These pass after the success pane has been answered only because assertStatus searches
		// the whole text area for each message.
		assertStatus("UpdatePanel.status.connecting");
		assertStatus("UpdatePanel.status.uploading");
		assertStatus("UpdatePanel.status.upload_finished");
		assertStatus("UpdatePanel.status.installing");
		assertEquals(Files.size(dir.resolve("fw.bin")), top[0]);
		assertTrue(cellar.waitFor("installed firmware 3.2.0", 5000));
		// After the install line, the device's next beacons are expected to leave rescue mode; up
		// to five seconds are allowed.
		for (int n = 0; n < 50 && d.isInRescueMode(); n++) Thread.sleep(100);
		assertFalse(d.isInRescueMode());
		select(d);
		// Field 2 of the discovery panel is the firmware version, 3.1.0 before the update.
		assertEquals("3.2.0", all(discovery, JTextField.class).get(2).getText());
	}

	/** Selects the rescue device Cellar (after another, so that its form is enabled afresh) and checks fw.bin. */
	void checkedFirmware() throws Exception {
		select(device("Office (BT0000000042)"));
		select(device("Cellar (BT0000000043)"));
		choose("fw.bin");
		answer("UpdatePanel.md5.success", JOptionPane.OK_OPTION);
		assertStatus("UpdatePanel.status.ready");
	}

	void unlock(String string) throws Exception {
		JDialog login = null;
		// Waits up to ten seconds for a visible dialog that holds a password field.
		for (int n = 0; n < 100 && login == null; n++, Thread.sleep(100)) login = edt(() -> dialogWith(JPasswordField.class));
		JDialog d = login;
		// Fills in the string and clicks OK in one event-thread task.
		EventQueue.invokeAndWait(() -> {
			all(d, JPasswordField.class).get(0).setText(string);
			button(d, "OK").doClick();
		});
	}

	static AbstractButton startButton() throws Exception {
		// Looked up by its localized label on each call, since no reference to the button is kept.
		return edt(() -> button(update, UpdateTool.messages.getString("UpdatePanel.btn_start")));
	}

	static void assertStatus(String key) throws Exception {
		String want = UpdateTool.messages.getString(key);
		String shown = "";
		// Polls for up to five seconds; a failed assert reports the last text it saw.
		for (int n = 0; n < 50 && !shown.contains(want); n++, Thread.sleep(100))
			shown = edt(() -> all(update, JTextArea.class).get(0).getText());
		assertTrue(shown.contains(want), shown);
	}

	/** Opens the file chooser with "..." and approves the file from the test folder. */
	static void choose(String name) throws Exception {
		// invokeLater, because the click opens a modal file chooser that doesn't return until it
		// closes, and invokeAndWait would block the test thread.
		EventQueue.invokeLater(() -> button(update, "...").doClick());
		JFileChooser fc = null;
		for (int n = 0; n < 100 && fc == null; n++, Thread.sleep(100)) {
			JDialog d = edt(() -> dialogWith(JFileChooser.class));
			if (d != null) fc = all(d, JFileChooser.class).get(0);
		}
		JFileChooser chooser = fc;
		File file = dir.resolve(name).toFile();
		// Approving closes the chooser, which lets the click's modal call return and go on to the
		// MD5 check.
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits for the device entry with this text and until it is reachable. */
	static Device device(String text) throws Exception {
		// Polls for up to 15 seconds; an entry counts only when isReachable returns 1, not merely
		// when it is listed.
		for (int n = 0; n < 150; n++, Thread.sleep(100))
			for (int i = 0; i < list.getModel().getSize(); i++) {
				Object o = list.getModel().getElementAt(i);
				if (o instanceof Device && o.toString().equals(text) && ((Device) o).isReachable() == 1) return (Device) o;
			}
		// fail always throws; its generic return type lets it serve as this method's return value.
		return fail("no reachable entry " + text);
	}

	/** Selects the device with an empty file path (so that no file check starts on selection). */
	static void select(Device d) throws Exception {
		EventQueue.invokeAndWait(() -> {
			all(update, JTextField.class).get(0).setText("");
			list.setSelectedValue(d, true);
		});
	}

	static void click(Container root, String key) {
		// invokeLater because the click may open a modal pane, which the caller then finds with
		// answer or pane.
		EventQueue.invokeLater(() -> button(root, UpdateTool.messages.getString(key)).doClick());
	}

	/** Answers the option pane that shows the text of this key. */
	static void answer(String key, int value) throws Exception {
		// Removes the text from the first % to the end of that line, so only the fixed leading
		// part of a formatted message is matched.
		JOptionPane p = pane(UpdateTool.messages.getString(key).replaceAll("%.*", ""));
		EventQueue.invokeAndWait(() -> p.setValue(value));
	}

	static JOptionPane pane(String text) throws Exception {
		for (int n = 0; n < 150; n++, Thread.sleep(100)) {
			// Searches every visible window on the event thread; String.valueOf turns a non-text
			// message into text, so a null message reads as null.
			JOptionPane p = edt(() -> {
				for (Window w : Window.getWindows())
					if (w.isVisible())
						for (JOptionPane o : all(w, JOptionPane.class))
							if (String.valueOf(o.getMessage()).contains(text)) return o;
				return null;
			});
			if (p != null) return p;
		}
		return fail("no message " + text);
	}

	/**
	 * Gives the first visible dialog that holds a component of the type, or null; callers run it
	 * through edt.
	 */
	static JDialog dialogWith(Class<? extends Component> type) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && !all(w, type).isEmpty()) return (JDialog) w;
		return null;
	}

	static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (javax.swing.JLabel l : all(c, javax.swing.JLabel.class)) sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		return fail("no button " + text);
	}

	/**
	 * Depth first, c itself included, so the results follow the tree order and get(0) is the first
	 * match in that order.
	 */
	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
		return found;
	}

	/**
	 * Runs the callable on the event thread and waits; task.get rethrows the callable's exception
	 * wrapped in an ExecutionException.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		EventQueue.invokeAndWait(task);
		return task.get();
	}
}
