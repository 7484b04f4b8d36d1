/*
 * Opens a BMX monitor window in which a connection handler for the device's BMX port drives a
 * BmxMonitorController, whose list model feeds a JList that shows address, date, status function
 * and data bytes. Two buttons ask the controller for a fresh status table or history. Its start,
 * finish and cancel callbacks are reported both in a status label and in the main output. Closing
 * the window disposes it and closes the connection.
 */
package de.evbelor.example;

import de.evbelor.components.monitor.BmxMonitorController;
import de.evbelor.net.bmx.BMXConnection;
import de.evbelor.net.bmx.BMXConnectionHandler;
import de.evbelor.net.bmx.BMXTelegram;
import de.evbelor.net.bmx.eibaddress2.EIBAddress2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The example's buttons for the BMX monitor: a BmxMonitorController on the device's BMX port
 * whose MonitorModel is shown in a list, with Refresh status table and Refresh history.
 */
class MonitorExample {
	static void addTo(final LibraryExample example) {
		JButton button = new JButton("BMX monitor");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs directly on the event thread, with no worker thread, unlike the other
				// examples.
				open(example);
			}
		});
		example.buttons.add(button);
	}

	private static void open(final LibraryExample example) {
		// The handler is created with the initial status STATUS_OFFLINE.
		final BMXConnectionHandler handler = new BMXConnectionHandler(new BMXConnection(example.host(), example.bmxPort(),
				"LibraryExample"), BMXConnectionHandler.STATUS_OFFLINE);
		final JLabel state = new JLabel(" ");
		// Indexed by the action ID the controller passes to the callbacks, so IDs from 0 to 2 are
		// expected; any other ID throws ArrayIndexOutOfBoundsException.
		final String[] names = { "waiting", "Refresh status table", "Refresh history" };
		final BmxMonitorController monitor = new BmxMonitorController(handler) {
			protected void actionStarted(int actionID) {
				report(names[actionID] + " started");
			}

			protected void actionFinished(int actionID) {
				report(names[actionID] + " finished");
			}

			protected void actionCanceled(int actionID) {
				report(names[actionID] + " canceled");
			}

			// after the model's pending changes, which it makes on the event thread
			private void report(final String text) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						String line = text + " (" + getModel().getSize() + " telegrams)";
						state.setText(line);
						example.show("BMX monitor: " + line);
					}
				});
			}
		};
		final JList<BMXTelegram> list = new JList<BMXTelegram>(monitor.getModel());
		list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		list.setCellRenderer(new DefaultListCellRenderer() {
			// SimpleDateFormat keeps mutable state, so there is one instance per renderer, used
			// only on the event thread while painting.
			private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				BMXTelegram t = (BMXTelegram) value;
				StringBuilder data = new StringBuilder();
				for (byte b : t.getData())
					data.append(String.format(" %02X", b & 0xFF));
				// %-10s pads the address to ten characters so that the columns line up in the
				// monospaced font.
				String text = String.format("%-10s %s  function %d  data%s", EIBAddress2.getStrAddress(t.getAddress()),
						format.format(new Date(t.getDate() * 1000)), t.getStatusFunction(), data);
				// The row text is passed in place of the telegram, so the default renderer still
				// handles selection and focus colours.
				return super.getListCellRendererComponent(l, text, index, selected, focus);
			}
		});
		JButton table = new JButton("Refresh status table");
		table.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Called on the event thread; progress comes back through the callbacks above.
				monitor.refreshStatusTable();
			}
		});
		JButton history = new JButton("Refresh history");
		history.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				monitor.refreshHistory();
			}
		});
		JPanel top = new JPanel();
		top.add(table);
		top.add(history);
		JFrame frame = new JFrame("BMX monitor " + example.host() + ":" + example.bmxPort());
		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		frame.getContentPane().add(state, BorderLayout.SOUTH);
		// windowClosed fires only because DISPOSE_ON_CLOSE disposes the frame, and the BMX
		// connection is closed at that point.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				handler.closeConnection();
			}
		});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(560, 360);
		frame.setLocationRelativeTo(example);
		frame.setVisible(true);
	}
}
