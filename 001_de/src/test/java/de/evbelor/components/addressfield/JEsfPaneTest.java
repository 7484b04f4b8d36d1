/*
 * Drives the ESF address editor against a device process. The test loads the device's address data
 * over HTTP, unlocks an SFTP container and shows a JEsfPane in a frame. It then adds, edits,
 * retypes and deletes an address, and after each save checks the data.esfx file the device wrote
 * into its data folder. The static helpers do the Swing work: edt runs a Callable on the event
 * thread and returns its value, find collects components of a type, click queues a button press,
 * dialog polls for the window that follows, and deviceEsfx polls the saved file until it holds or
 * loses a text. Two smaller tests check which buttons are enabled without a container and which
 * strings the address field accepts.
 */
package de.evbelor.components.addressfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.components.MyTextField;
import de.evbelor.components.addressfield.esfdata.ESFData;
import de.evbelor.components.addressfield.esfdata.ESFFactory;
import de.evbelor.net.bmx.eibaddress2.EIBAddress2;
import de.evbelor.net.bmx.eibaddress2.EIBAddressFormat;
import de.evbelor.net.datatype.DataType;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.TrustHostKeys;
import de.evbelor.stub.device.DeviceProcess;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: the address editor on the device stand-in's ESF data, saving over the unlocked container. */
@ExtendWith(TrustHostKeys.class)
class JEsfPaneTest {
	/**
	 * The FutureTask lets invokeAndWait run the Callable on the event thread; get then returns the
	 * value, or throws ExecutionException wrapping what the Callable threw.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Recursive pre-order search, so the list is in tree order and get(0) elsewhere is the first
	 * matching component.
	 */
	static <T extends Component> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
		return found;
	}

	/**
	 * Only the first button with that text is pressed, and a disabled one fails with the text as
	 * message. invokeLater is used because a button that opens a modal dialog would keep
	 * invokeAndWait waiting until that dialog closed; queuing the click lets the test go on to
	 * poll for the dialog.
	 */
	static void click(Component root, final String text) throws Exception {
		for (final AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText())) {
				assertTrue(b.isEnabled(), text);
				EventQueue.invokeLater(new Runnable() { public void run() { b.doClick(); } });
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Waits for a shown dialog holding a component of the given type. */
	static JDialog dialog(Class<? extends Component> holding) throws Exception {
		// Up to 100 polls of 100 ms. Any showing JDialog containing the type matches, so with two
		// such dialogs the first in Window.getWindows order is returned.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find(w, holding).isEmpty()) return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + holding.getSimpleName());
	}

	/**
	 * Column 1 holds the address text. The method returns -1 when no row has it, which the last
	 * check uses to confirm the deleted row is gone.
	 */
	static int row(final JTable t, final String address) throws Exception {
		return edt(new Callable<Integer>() { public Integer call() {
			for (int r = 0; r < t.getRowCount(); r++) if (address.equals(t.getValueAt(r, 1))) return r;
			return -1;
		} });
	}

	static void select(final JTable t, final int r) throws Exception {
		edt(new Callable<Object>() { public Object call() { t.setRowSelectionInterval(r, r); return null; } });
	}

	/** Fills the address dialog (address when given, name) and presses OK. */
	static void fill(final JDialog d, final String address, final String name) throws Exception {
		edt(new Callable<Object>() { public Object call() {
			// The first MyTextField in the dialog is taken as the address field; a null address
			// leaves it untouched, as when editing.
			if (address != null) find(d, MyTextField.class).get(0).setText(address);
			JTextField subName = null; // the last name field of the form
			for (JTextField f : find(d, JTextField.class))
				if (f.getParent() == d.getContentPane() && !(f instanceof MyTextField)) subName = f;
			// If no plain JTextField sits directly on the content pane, subName stays null and
			// setText throws inside the task, which edt rethrows as ExecutionException.
			subName.setText(name);
			return null;
		} });
		// OK is pressed only after the fill task has finished, so the dialog sees both texts when
		// it handles the click.
		click(d, JEsfPane.STRING_BUTTON_OK);
	}

	/** The device's data.esfx parsed afresh, once it holds (or no longer holds) the text. */
	static ESFData deviceEsfx(File file, String text, boolean present) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (file.length() > 0) { // not while the device is still writing it
				ESFData data = new ESFData();
				ESFFactory.parseData(new FileInputStream(file), data);
				// The file is parsed, turned back into ESFx bytes and searched as UTF-8 text;
				// returning when the containment equals present lets the same loop wait for an
				// addition or for a removal.
				if (present == new String(ESFFactory.getEsfxData(data), "UTF-8").contains(text)) return data;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("data.esfx " + (present ? "without " : "still with ") + text);
	}

	@Test
	void editorShowsAddsEditsAndDeletesOnTheDevice(@TempDir File dir) throws Exception {
		DeviceProcess device = DeviceProcess.start("--data", dir.getPath());
		JFrame frame = null;
		try {
			EIBAddressFormat.setAddressFormat(3);
			final ESFData data = new ESFData();
			String base = "http://" + device.ip() + ":8080/config/";
			// The ESFx URL comes first and the ESF URL second; ESFFactoryTest shows that the
			// second is read when the first cannot be parsed.
			assertEquals(ESFFactory.RESULT_SUCCESS, ESFFactory.parseData(new URL(base + "data.esfx"), new URL(base + "data.esf"), data));
			final SftpContainer container = new SftpContainer(device.ip(), 2222, 4711, "root");
			// init with the string unlocks the container, and the pane is handed that container so
			// its saving actions can write to the device.
			container.init("evbelor");
			// The frame and pane are built and shown on the event thread, and the frame is
			// returned to the test thread through edt.
			frame = edt(new Callable<JFrame>() { public JFrame call() {
				JFrame f = new JFrame("editor");
				JEsfPane pane = new JEsfPane(data);
				pane.setSftpContainer(container);
				f.add(pane);
				f.setSize(700, 500);
				f.setVisible(true);
				return f;
			} });
			final JTable table = find(frame, JTable.class).get(0);
			// the pane opens expanded: main group, middle group, address with name and data type
			assertEquals("Lighting", table.getValueAt(0, 0));
			assertEquals("Ground floor", table.getValueAt(1, 0));
			assertEquals("Entrance light", table.getValueAt(2, 0));
			assertEquals("1/0/1", table.getValueAt(2, 1));
			assertSame(DataType.getEis1(), table.getValueAt(2, 2));
			// rows keeps the expanded count so that expanding again can be checked to restore
			// exactly it; collapsed, the table has 3 rows.
			int rows = table.getRowCount();
			click(frame, JEsfPane.STRING_COLLAPSE_TREE);
			assertEquals(3, (int) edt(new Callable<Integer>() { public Integer call() { return table.getRowCount(); } }));
			click(frame, JEsfPane.STRING_EXPAND_TREE);
			assertEquals(rows, (int) edt(new Callable<Integer>() { public Integer call() { return table.getRowCount(); } }));

			// add: a taken address is refused, a free one is saved to the device
			select(table, 2);
			// Row 2, address 1/0/1, is selected before Add, and the dialog proposes "1/0/4" as the
			// address, which the next line checks.
			click(frame, JEsfPane.STRING_ADD_DATA);
			JDialog add = dialog(MyTextField.class);
			assertEquals("1/0/4", find(add, MyTextField.class).get(0).getText());
			// "1/0/2" is already taken in the data, so OK brings up an error message instead of
			// saving; the add dialog stays open and is filled again once the message is dismissed.
			fill(add, "1/0/2", "Hall light");
			JDialog refused = dialog(JOptionPane.class);
			assertEquals(JEsfPane.STRING_ADDRESS_EXISTS, find(refused, JOptionPane.class).get(0).getMessage());
			// The button text comes from UIManager, so the click matches the look and feel's own
			// label for OK.
			click(refused, UIManager.getString("OptionPane.okButtonText"));
			fill(add, "1/0/9", "Hall light");
			// The device keeps the file it receives over SFTP under its data folder, at this path.
			File esfx = new File(dir, "home/bt1/htdocs/config/data.esfx");
			ESFData saved = deviceEsfx(esfx, "Hall light", true);
			assertEquals("Hall light", saved.getElementByAddress(EIBAddress2.getValidAddress("1/0/9")).getTitle());
			// The middle-group name read back for main 1, middle 0 shows the new address 1/0/9 was
			// saved into that group with its name.
			assertEquals("Ground floor", saved.getMiddleName(1, 0));

			// edit the name
			select(table, row(table, "1/0/9"));
			click(frame, JEsfPane.STRING_EDIT_DATA);
			fill(dialog(MyTextField.class), null, "Hall lamp");
			saved = deviceEsfx(esfx, "Hall lamp", true);
			// The device's file and the in-memory data have the same number of elements, so the
			// edit replaced the element instead of adding a second one.
			assertEquals(saved.getElementCount(), data.getElementCount());

			// the data type chosen in the table changes the element
			final int r = row(table, "1/0/9");
			select(table, r);
			// The data type cell is edited through its combo box editor; stopCellEditing commits
			// the choice, and the check is made against the in-memory data, not the device's file.
			edt(new Callable<Object>() { public Object call() {
				table.editCellAt(r, 2);
				((JComboBox) table.getEditorComponent()).setSelectedItem(DataType.getEis5());
				if (table.getCellEditor() != null) table.getCellEditor().stopCellEditing();
				return null;
			} });
			assertSame(DataType.getEis5(), data.getElementByAddress(EIBAddress2.getValidAddress("1/0/9")).getDataType());

			// delete after confirming
			select(table, row(table, "1/0/9"));
			click(frame, JEsfPane.STRING_DELETE_DATA);
			JDialog confirm = dialog(JOptionPane.class);
			// Deletion asks for confirmation first; "Yes" is also taken from UIManager.
			click(confirm, UIManager.getString("OptionPane.yesButtonText"));
			saved = deviceEsfx(esfx, "Hall lamp", false);
			assertNull(saved.getElementByAddress(EIBAddress2.getValidAddress("1/0/9")));
			// 1/0/1 is still there, so only the selected element was removed.
			assertNotNull(saved.getElementByAddress(EIBAddress2.getValidAddress("1/0/1")));
			assertEquals(-1, row(table, "1/0/9"));
		} finally {
			// The frame is disposed before the device stops, so no window is left open when an
			// assertion fails.
			if (frame != null) frame.dispose();
			device.stop();
		}
	}

	@Test
	void mergeWaitsForAReadyConnectionAsTheOtherSavingActions() throws Exception {
		// No SFTP container is set on this pane, unlike the editor test.
		JEsfPane pane = edt(new Callable<JEsfPane>() { public JEsfPane call() { return new JEsfPane(new ESFData()); } });
		List<String> enabled = new ArrayList<String>();
		// Only enabled buttons with a non-empty text are listed; the expected list shows that
		// merge and every other saving action stay disabled without a container.
		for (AbstractButton b : find(pane, AbstractButton.class)) if (b.isEnabled() && !b.getText().isEmpty()) enabled.add(b.getText());
		// without a connection only the tree buttons work
		assertEquals(Arrays.asList(JEsfPane.STRING_COLLAPSE_TREE, JEsfPane.STRING_EXPAND_TREE), enabled);
	}

	@Test
	void addressFieldKnowsValidGroupAddresses() {
		MyTextField field = new MyTextField(7);
		// Three-part and two-part forms are accepted. Empty text, an all-zero address, parts out
		// of range, four parts, letters and a leading space are refused.
		String[] valid = { "1/2/3", "31/7/255", "0/0/1", "1/515", "31/2047" };
		String[] invalid = { "", "0/0/0", "0/0", "32/0/1", "1/8/1", "1/0/256", "1/2048", "1/2/3/4", "a/b/c", " 1/2/3" };
		for (String s : valid) { field.setText(s); assertTrue(field.isValid(), s); }
		for (String s : invalid) { field.setText(s); assertFalse(field.isValid(), s); }
	}
}
