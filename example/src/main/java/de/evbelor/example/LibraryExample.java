/*
 * Main window: a row of device fields for the host and three ports, a grid of buttons filled in by
 * the four example classes, and a read-only output area. Command-line pairs override the field
 * defaults before the buttons are built. The examples read the fields through the accessor methods
 * each time a job runs, so edits in the window take effect on the next click.
 */
package de.evbelor.example;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The component library's example: takes a device's address and ports and starts the library's
 * jobs from buttons. Arguments: --host A --http P --ssh P --bmx P.
 */
public class LibraryExample extends JFrame {
	final JTextField host = new JTextField("10.231.0.2");
	final JTextField httpPort = new JTextField("8080");
	final JTextField sshPort = new JTextField("2222");
	final JTextField bmxPort = new JTextField("4711");
	/**
	 * Filled by each example's addTo; three columns and as many rows as needed.
	 */
	final JPanel buttons = new JPanel(new GridLayout(0, 3, 4, 4));
	final JTextArea output = new JTextArea(12, 60);

	public LibraryExample(String[] args) {
		super("evbeLor library example");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Arguments are read in pairs; i + 1 < args.length drops a trailing flag that has no
		// value, and an unknown flag just skips its value. Example: --ssh 22 --bmx 5000 sets two
		// fields.
		for (int i = 0; i + 1 < args.length; i += 2) {
			JTextField field = args[i].equals("--host") ? host : args[i].equals("--http") ? httpPort
					: args[i].equals("--ssh") ? sshPort : args[i].equals("--bmx") ? bmxPort : null;
			if (field != null) field.setText(args[i + 1]);
		}
		JPanel device = new JPanel(new GridLayout(0, 8, 4, 4));
		device.add(new JLabel("Host")); device.add(host);
		device.add(new JLabel("HTTP")); device.add(httpPort);
		device.add(new JLabel("SSH")); device.add(sshPort);
		device.add(new JLabel("BMX")); device.add(bmxPort);
		MonitorExample.addTo(this);
		SecureExample.addTo(this);
		EditorExample.addTo(this);
		DialogsExample.addTo(this);
		output.setEditable(false);
		getContentPane().add(device, BorderLayout.NORTH);
		getContentPane().add(buttons, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(output), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	String host() { return host.getText().trim(); }
	/**
	 * Parsed on every call; text that is not a number throws NumberFormatException to the caller.
	 */
	int httpPort() { return Integer.parseInt(httpPort.getText().trim()); }
	int sshPort() { return Integer.parseInt(sshPort.getText().trim()); }
	int bmxPort() { return Integer.parseInt(bmxPort.getText().trim()); }

	/** Appends a line to the output area, from any thread. */
	void show(final String line) {
		// Worker threads never touch the text area themselves; the append always happens on the
		// event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				output.append(line + "\n");
			}
		});
	}

	public static void main(final String[] args) {
		// The frame is built on the event thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new LibraryExample(args).setVisible(true);
			}
		});
	}
}
