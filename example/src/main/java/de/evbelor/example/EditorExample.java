/*
 * Adds two buttons that set the address format and then load the device's ESF group-address data
 * on a new thread, then open that data in a JEsfPane window. Loading uses the container stored by
 * SecureExample when it is ready, reading data.esfx and falling back to data.esf; otherwise it
 * parses the same two files from the device's HTTP config folder. The parse result and address
 * count go to the output area, and the window is built on the event thread only when loading threw
 * no exception.
 */
package de.evbelor.example;

import de.evbelor.components.addressfield.JEsfPane;
import de.evbelor.components.addressfield.esfdata.ESFData;
import de.evbelor.components.addressfield.esfdata.ESFFactory;
import de.evbelor.net.bmx.eibaddress2.EIBAddressFormat;
import de.evbelor.net.sftp.FileInterface;
import de.evbelor.net.sftp.SftpContainer;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * The example's buttons for the group-address editor: the device's ESF data (data.esfx, else
 * data.esf) read with ESFFactory, over the unlocked secure container when there is one, else over
 * HTTP, and shown in a JEsfPane with 3-level or 2-level addresses.
 */
class EditorExample {
	static void addTo(final LibraryExample example) {
		addButton(example, "Address editor (3 levels)", EIBAddressFormat.ADDRESS_FORMAT_3);
		addButton(example, "Address editor (2 levels)", EIBAddressFormat.ADDRESS_FORMAT_2);
	}

	private static void addButton(final LibraryExample example, String text, final int format) {
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setAddressFormat is a static call made on the event thread before loading
				// starts, so the last button pressed decides the format from then on.
				EIBAddressFormat.setAddressFormat(format);
				new Thread() {
					public void run() {
						open(example);
					}
				}.start();
			}
		});
		example.buttons.add(button);
	}

	private static void open(final LibraryExample example) {
		final ESFData data = new ESFData();
		final SftpContainer container = SecureExample.container;
		int result;
		try {
			if (container != null && container.isReady()) {
				FileInterface fi = container.getFileInterface();
				InputStream in = fi.readFromFile("/home/bt1/htdocs/config/data.esfx", false);
				// A null stream means the file is missing, which triggers the fallback to
				// data.esf.
				if (in == null)
					in = fi.readFromFile("/home/bt1/htdocs/config/data.esf", false);
				// When neither file exists RESULT_FILE_NOT_FOUND is reported and data stays empty,
				// yet the editor still opens.
				result = (in == null) ? ESFFactory.RESULT_FILE_NOT_FOUND : ESFFactory.parseData(in, data);
				example.show("Address editor: read over SFTP, result " + result + ", " + data.getElementCount() + " addresses");
			} else {
				String base = "http://" + example.host() + ":" + example.httpPort() + "/config/";
				result = ESFFactory.parseData(new URL(base + "data.esfx"), new URL(base + "data.esf"), data);
				example.show("Address editor: read over HTTP, result " + result + ", " + data.getElementCount()
						+ " addresses (unlock the secure connection to edit)");
			}
		} catch (Exception e) {
			// Bad host text, an unparsable port or an I/O error ends the load here, and no window
			// opens.
			example.show("Address editor: " + e);
			return;
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("Address editor");
				JEsfPane pane = new JEsfPane(data);
				// without a container the pane keeps its buttons, the writing ones disabled
				if (container != null)
					pane.setSftpContainer(container);
				frame.getContentPane().add(pane);
				frame.setSize(800, 500);
				frame.setLocationRelativeTo(example);
				frame.setVisible(true);
			}
		});
	}
}
