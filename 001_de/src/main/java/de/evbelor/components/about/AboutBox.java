/*
 * Builds a white panel with an image across the top and, below it, a two-column grid of label and
 * value rows describing a host plus the client's Java version; showDialog wraps it in a modal
 * dialog with an OK button. The public static labels start in English and adoptLocalization
 * replaces them, which only affects boxes built afterwards because the constructor reads the
 * labels when it builds the rows. The gbc field carries the current row from the constructor into
 * the private add helper, which moves to the next row after each pair.
 */
package de.evbelor.components.about;

import de.evbelor.components.JButtonBar;
import de.evbelor.net.HostInformation;
import de.evbelor.utils.localization.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends JPanel {

	/**
	 * Shared between the constructor and add; gridy always holds the next free row, so rows appear
	 * in the order add is called.
	 */
	private GridBagConstraints gbc;

	public static String LABEL_NAME = "Name";
	public static String LABEL_FIRMWARE = "Firmware Version";
	public static String LABEL_SERIALNR = "Serial Number";
	public static String LABEL_IPADDRESS = "IP Address";
	public static String LABEL_PORT_HTTP = "HTTP Port";
	public static String LABEL_PORT_SSH = "SSH Port";
	public static String LABEL_PORT_BMX_TCP = "BMX TCP Port";
	public static String LABEL_PORT_BMX_UDP = "BMX UDP Port";
	public static String LABEL_JAVA_VERSION = "Client Java";
	
	public AboutBox(final HostInformation hostInfo) {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 0, 10, 0);
		// The image goes in row 0 and spans both columns; the lines below drop back to one cell
		// per column for the label and value rows.
		gbc.gridwidth = 2;

		ImageIcon aboutImage = new ImageIcon(getClass().getClassLoader().getResource("de/evbelor/components/about/AboutEvbeLor.png"));
		add(new JLabel(aboutImage, JLabel.CENTER), gbc);
		
		gbc.gridy++;
		gbc.gridwidth = 1;
		
		add(LABEL_NAME, hostInfo.getEpName());
		add(LABEL_FIRMWARE, hostInfo.getFwVersion());
		add(LABEL_SERIALNR, hostInfo.getSernr());
		add(LABEL_IPADDRESS, hostInfo.getHost().getHostAddress());
		// Port numbers are ints and are turned into text so they fit the String value column.
		add(LABEL_PORT_HTTP, Integer.toString(hostInfo.getHttpPort()));
		add(LABEL_PORT_SSH, Integer.toString(hostInfo.getSshPort()));
		add(LABEL_PORT_BMX_TCP, Integer.toString(hostInfo.getBmxTcpPort()));
		add(LABEL_PORT_BMX_UDP, Integer.toString(hostInfo.getBmxUdpPort()));

		add(LABEL_JAVA_VERSION, System.getProperty("java.version"));
	}

	
	/**
	 * Overwrites the static labels shared by all boxes, so it must run before a box is constructed
	 * for its text to show there.
	 */
	public static void adoptLocalization(Messages messages)
	{
		LABEL_NAME = messages.getString("global.about.ep.name");
		LABEL_FIRMWARE = messages.getString("global.about.ep.firmware");
		LABEL_SERIALNR = messages.getString("global.about.ep.serialnr");
		LABEL_IPADDRESS = messages.getString("global.about.ep.ipaddress");
		LABEL_PORT_HTTP = messages.getString("global.about.ep.http.port");
		LABEL_PORT_SSH = messages.getString("global.about.ep.ssh.port");
		LABEL_PORT_BMX_TCP = messages.getString("global.about.ep.bmxtcp.port");
		LABEL_PORT_BMX_UDP = messages.getString("global.about.ep.bmxudp.port");
		LABEL_JAVA_VERSION = messages.getString("global.about.client.version");
	}
	
	
	/**
	 * Overload taking a String value, distinct from Container.add(String, Component); puts the
	 * name in column 0 and the value in column 1, indented 20 pixels, then advances gridy to the
	 * next row.
	 */
	private void add(String name, String value) {
		gbc.insets = new Insets(5, 5, 5, 0);
		gbc.gridx = 0;
		add(new JLabel(name, JLabel.LEFT), gbc);

		gbc.insets = new Insets(5, 20, 5, 5);
		gbc.gridx = 1;
		add(new JLabel(value, JLabel.LEFT), gbc);
		gbc.gridy++;
	}

	
	/**
	 * The dialog is modal, so setVisible(true) blocks the caller until the OK action hides and
	 * disposes it; the title and button text are fixed, not localized.
	 */
	public static void showDialog(Frame owner, final HostInformation hostInfo) {
		final JDialog dlg = new JDialog(owner, "About", true);
		dlg.getContentPane().setLayout(new BorderLayout());

		dlg.getContentPane().add(new AboutBox(hostInfo), BorderLayout.CENTER);
		
		AbstractAction okAction = new AbstractAction("OK") {

			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
				dlg.dispose();
			}
		};

		JButtonBar bar = new JButtonBar();
		bar.setRightButtons(okAction);
		dlg.getContentPane().add(bar, BorderLayout.SOUTH);

		// Packing first gives the dialog its final size, which setLocationRelativeTo needs to
		// centre it over the owner.
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
	}
}
