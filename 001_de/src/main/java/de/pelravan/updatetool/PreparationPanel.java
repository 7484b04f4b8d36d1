package de.pelravan.updatetool;

import de.pelravan.updatetool.discovery.Device;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Card for a reachable device that is not in rescue mode: names the device and tells how to
 * start its rescue system. The update card takes over once its beacons report rescue mode.
 */
@SuppressWarnings("serial")
public class PreparationPanel extends JPanel {
	private UpdateController controller;

	private JLabel labelDevice;

	public PreparationPanel(UpdateController controller) {
		this.controller = controller;

		setBorder(BorderFactory.createTitledBorder(UpdateTool.messages.getString("PreparationPanel.title")));
		setLayout(new BorderLayout(0, 10));

		labelDevice = new JLabel();
		add(labelDevice, BorderLayout.NORTH);

		JLabel text = new JLabel(UpdateTool.messages.getString("PreparationPanel.text"));
		text.setVerticalAlignment(SwingConstants.TOP);
		add(text, BorderLayout.CENTER);
	}

	/**
	 * Gerät, für das die Anleitung gezeigt wird, oder null
	 * 
	 * @param device das Gerät
	 */
	public void setDevice(Device device) {
		labelDevice.setText(device == null ? "" : UpdateTool.messages.getString("PreparationPanel.device") + " " + device);
	}
}
