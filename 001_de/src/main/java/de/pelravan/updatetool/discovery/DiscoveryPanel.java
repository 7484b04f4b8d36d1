/*
 * Shows devices found by multicast discovery in a list, along with details of the selected one.
 * startDiscovery opens a MulticastThread, sends one discover datagram and starts a
 * DeviceRefresher. Received datagrams are handed to the event thread, where v2 datagrams become
 * Device entries keyed by serial number and protocol-1 beacons are listed as they are. Each Device
 * reports state changes through its DeviceUpdateListener. If that device is selected, the listener
 * refreshes the info fields, the buttons and the UpdateToolPanel selection. Selection changes
 * drive the same fields and buttons, and the buttons act on the selected device through the
 * UpdateController or a browser.
 */
package de.pelravan.updatetool.discovery;

import de.evbelor.utils.BrowserLauncher;
import de.pelravan.updatetool.UpdateController;
import de.pelravan.updatetool.UpdateTool;
import de.pelravan.updatetool.UpdateToolPanel;
import de.evbelor.net.mcast.DatagramListener;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.EpDatagramBody;
import de.evbelor.net.mcast.utils.MCastGlobals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class DiscoveryPanel extends JPanel {
	
	private MulticastThread mct;
	private UpdateToolPanel utp;
	/**
	 * Maps a serial number string to its Device, giving one list entry per serial; a repeated
	 * datagram updates the existing Device instead of adding another. Read and written only on the
	 * event thread.
	 */
	private HashMap<String, Device> serialIndex = new HashMap<String, Device>();
	private Icon iconRescue;
	
	private JList deviceList;
	/**
	 * Holds Device and Beacon objects side by side, so list values are type-checked before use.
	 */
	private DefaultListModel dlm;
	
	private JTextField infoIP, infoSerNr, infoFwVersion, infoHTTP, infoSSH, infoBMXTCP, infoBMXUDP;
	private JButton btnLedTest, btnOpenInBrowser;
	
	
	public DiscoveryPanel(final UpdateToolPanel utp, final UpdateController controller) {
		super();
		
		this.utp = utp;
		
		setBorder(BorderFactory.createTitledBorder(UpdateTool.messages.getString("DiscoveryPanel.title")));
		
		dlm = new DefaultListModel();
		deviceList = new JList(dlm);
		deviceList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The superclass resets text, colours and border for this cell each call; the
				// steps below then override the selected entry's border and the background by kind
				// and state.
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value.equals(deviceList.getSelectedValue()) && component instanceof JLabel)
					((JLabel) component)
							.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
				if (value instanceof Beacon) {
					component.setBackground(new Color(255, 148, 148));
				}
				if (value instanceof Device) {
					// Only an active device is coloured by reachability; a reachability value
					// outside the three cases keeps the default background.
					if (!((Device) value).isActive())
						component.setBackground(new Color(148, 148, 255)); // inaktiv
					else
						switch (((Device) value).isReachable()) {
						case MCastGlobals.REACHABLE_FALSE:
							component.setBackground(new Color(255, 255, 148)); // nicht erreichbar
							break;
						case MCastGlobals.REACHABLE_TRUE:
							component.setBackground(new Color(148, 255, 148)); // verbunden
							break;
						case MCastGlobals.REACHABLE_UNKNOWN:
							component.setBackground(new Color(192, 192, 192));
							break;
						}
					// The rescue icon is added on top of whichever background was chosen.
					if (component instanceof JLabel && ((Device) value).isInRescueMode())
						((JLabel) component).setIcon(iconRescue);
				}
				return component;
			}
		});
		deviceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a drag, so the panel reacts once per final
				// selection.
				if (e.getValueIsAdjusting())
					return;
				
				// Buttons and fields are reset first and re-enabled below only for an active
				// device, so nothing from the previous selection remains.
				btnLedTest.setEnabled(false);
				btnOpenInBrowser.setEnabled(false);
				
				clearInfo();
				Object value = deviceList.getSelectedValue();
				// An empty selection or a protocol-1 beacon is no device: the tool panel drops the
				// previous one.
				if (!(value instanceof Device))
					utp.deviceSelected(null);
				if (value == null)
					return;
				
				if (value instanceof Device) {
					// An inactive device, ignored or timed out, is not handed to the tool panel; a
					// dialog is shown instead and the selection stays.
					if (((Device) value).isActive()) {
						showInfo(((Device) value));
						utp.deviceSelected((Device) value);
						
						// The LED test needs a device outside rescue mode; the browser
						// additionally needs reachability confirmed as true, so an unknown or
						// false value leaves it disabled.
						btnLedTest.setEnabled(!((Device) value).isInRescueMode());
						if (!((Device) value).isInRescueMode() && ((Device) value).isReachable() == MCastGlobals.REACHABLE_TRUE)
							btnOpenInBrowser.setEnabled(true);
					} else {
						utp.deviceSelected(null);
						JOptionPane.showMessageDialog(DiscoveryPanel.this, UpdateTool.messages.getString("DiscoveryPanel.unavailable"));
					}
				}
			}
		});

		// The renderer reads this field only when painting, and entries are added only after
		// startDiscovery runs at the end of the constructor.
		iconRescue = new ImageIcon(getClass().getResource("/de/pelravan/updatetool/rescue.png"));
		
		setLayout(new BorderLayout());
		add(new JScrollPane(deviceList), BorderLayout.CENTER);

		JPanel panel = new JPanel();
		add(panel, BorderLayout.SOUTH);
		// Two columns, with a label left and a read-only field right, one row per property; the
		// two buttons share the last row.
		panel.setLayout(new GridLayout(0, 2, 0, 5));
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.ip_address")));
		infoIP = new JTextField();
		infoIP.setEditable(false);
		panel.add(infoIP);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.serial_nr")));
		infoSerNr = new JTextField();
		infoSerNr.setEditable(false);
		panel.add(infoSerNr);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.fw_version")));
		infoFwVersion = new JTextField();
		infoFwVersion.setEditable(false);
		panel.add(infoFwVersion);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.port_http")));
		infoHTTP = new JTextField();
		infoHTTP.setEditable(false);
		panel.add(infoHTTP);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.port_ssh")));
		infoSSH = new JTextField();
		infoSSH.setEditable(false);
		panel.add(infoSSH);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.port_bmx_tcp")));
		infoBMXTCP = new JTextField();
		infoBMXTCP.setEditable(false);
		panel.add(infoBMXTCP);
		panel.add(new JLabel(UpdateTool.messages.getString("DiscoveryPanel.port_bmx_udp")));
		infoBMXUDP = new JTextField();
		infoBMXUDP.setEditable(false);
		panel.add(infoBMXUDP);

		btnLedTest = new JButton(
				UpdateTool.messages.getString("DiscoveryPanel.led_test"));
		// Matching the button height to a text field keeps the grid cells, which GridLayout sizes
		// to the largest preferred size, no taller than a field row.
		btnLedTest.setPreferredSize(new Dimension(btnLedTest.getPreferredSize().width, infoBMXTCP.getPreferredSize().height));
		btnLedTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object found = deviceList.getSelectedValue();
				if (found == null)
					return;

				// Activity is checked again at click time instead of relying only on the enabled
				// state.
				if (found instanceof Device && ((Device) found).isActive()) {
					try {
						// Runs synchronously on the event thread; only an IOException leads to the
						// failure dialog.
						controller.startLedTest((Device) found);
						JOptionPane
								.showMessageDialog(
										DiscoveryPanel.this,
										UpdateTool.messages.getString("DiscoveryPanel.led_test.success"));
					} catch (IOException ioEx) {
						JOptionPane
								.showMessageDialog(
										DiscoveryPanel.this,
										UpdateTool.messages.getString("DiscoveryPanel.led_test.failed"));
					}
				}
			}
		});
		panel.add(btnLedTest);

		btnOpenInBrowser = new JButton(UpdateTool.messages.getString("DiscoveryPanel.open_in_browser"));
		btnOpenInBrowser.setPreferredSize(new Dimension(btnOpenInBrowser.getPreferredSize().width, infoBMXTCP.getPreferredSize().height));
		panel.add(btnOpenInBrowser);
		btnOpenInBrowser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object found = deviceList.getSelectedValue();
				if (found == null)
					return;

				if (found instanceof Device) {
					Device device = (Device)found;
					
					if (device.isActive() && device.isReachable() == MCastGlobals.REACHABLE_TRUE) {
						String ip = device.getLastDatagram().getHeader().getInetAddress("hIP").getHostAddress();
						short port = device.getLastDatagram().getBody().getPropertyShort("bPortHttp");
						
						try {
							BrowserLauncher.openURL("http://" +ip+ ":" +port);
							
						} catch (IOException ioEx) {
							// A failed launch is only printed to the error stream; no dialog is
							// shown.
							ioEx.printStackTrace();
						}
					}
				}
			}
		});

		// Nothing is selected yet, so both buttons start disabled until the selection listener
		// enables them.
		btnLedTest.setEnabled(false);
		btnOpenInBrowser.setEnabled(false);
		
		// Start discovery process
		startDiscovery();
	}
	
	
	private void startDiscovery() {
		// UDP-Verbindung starten
		mct = new MulticastThread(MulticastThread.DEFAULT_IP, MulticastThread.DEFAULT_PORT, MCastGlobals.BMX_MCAST_TYPE_UPDATE_TOOL1);
		// Both callbacks run on the multicast thread and pass their datagram to the event thread
		// with invokeLater, because the list model, the map and the fields are used there.
		mct.addListener(new DatagramListener() {
			public void receivedBeacon(final EpDatagram datagram) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						addDatagramToList(datagram);
					}
				});
			}

			public void receivedBeacon(final Beacon beacon) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// a protocol-1 beacon repeats: one entry per name and sender
						for (int i = 0; i < dlm.size(); i++)
							if (dlm.get(i).toString().equals(beacon.toString())) return;
						// Beacons never enter serialIndex, so the refresher neither times them out
						// nor updates them.
						dlm.addElement(beacon);
					}
				});
			}
		});
		mct.start();

		// Suchdatagramm abschicken
		mct.sendBytes(EpDatagram.getDiscoverDatagram(MCastGlobals.BMX_MCAST_TYPE_UPDATE_TOOL1).getBytes());

		// Thread starten, der die timeouts kontrolliert
		new DeviceRefresher().start();
	}
	
	
	/**
	 * Used on every selection change and when a selected device leaves rescue mode.
	 */
	private void clearInfo() {
		infoIP.setText("");
		infoSerNr.setText("");
		infoFwVersion.setText("");
		infoHTTP.setText("");
		infoSSH.setText("");
		infoBMXTCP.setText("");
		infoBMXUDP.setText("");
	}
	
	
	/**
	 * Reads everything from the device's latest datagram, so calling it again after a new datagram
	 * shows the current values.
	 */
	private void showInfo(Device device){
		EpDatagram dg = device.getLastDatagram();
		
		infoIP.setText(dg.getHeader().getInetAddress("hIP").getHostAddress());
		
		EpDatagramBody body = dg.getBody();
		
		int serialNr = body.getPropertyInteger("bSernr");
		// DecimalFormat takes the letters as a literal prefix and pads to ten digits, e.g. 4711
		// gives BT0000004711.
		infoSerNr.setText(new DecimalFormat("BT0000000000")
				.format(serialNr));
		// The firmware version exists only in a BodyBeaconEP body and is left blank in rescue
		// mode.
		if (body instanceof BodyBeaconEP && !dg.isInRescueMode())
			infoFwVersion.setText(((BodyBeaconEP) body)
					.getCompleteVersion());
		else
			infoFwVersion.setText("");
		
		infoHTTP.setText(Short.toString(body
				.getPropertyShort("bPortHttp")));
		infoSSH.setText(Short.toString(body
				.getPropertyShort("bPortSsh")));
		infoBMXTCP.setText(Short.toString(body
				.getPropertyShort("bPortBmx")));
		infoBMXUDP.setText(Short.toString(body
				.getPropertyShort("bPortUdp")));
	}
	
	
	/**
	 * Runs on the event thread. A new serial creates a Device whose listener is bound to this
	 * panel and adds it to both the list model and the map. A known serial passes the datagram to
	 * the existing Device, which may fire that listener, then repaints so the renderer shows the
	 * new state.
	 */
	private void addDatagramToList(EpDatagram datagram) {
		String serialNr = ((BodyBeaconEP)datagram.getBody()).getSerialNrString();
		
		if (!serialIndex.containsKey(serialNr)) {
			Device device = new Device(datagram, new DeviceUpdateListener() {
				
				public void deviceUpdated(Device deviceInstance, boolean de_select) {
					// Only the selected device changes fields, buttons and the tool panel; any
					// other just needs the repaint for its colour.
					if (deviceInstance.equals(deviceList.getSelectedValue())){
						// Device.setNewDatagram passes true when the device has just left rescue
						// mode, so the selection is dropped rather than refreshed.
						if (de_select){
							deviceList.clearSelection();
							clearInfo();
							utp.deviceSelected(null);
						} else {
							showInfo(deviceInstance);
							utp.deviceSelected(deviceInstance);
						}
						
						// Same rules as in the selection listener plus an explicit activity check,
						// since this path also runs when a timeout or ignore period changes
						// activity.
						btnLedTest.setEnabled(!deviceInstance.isInRescueMode() && deviceInstance.isActive());
						btnOpenInBrowser.setEnabled(!deviceInstance.isInRescueMode() && deviceInstance.isActive() && deviceInstance.isReachable() == MCastGlobals.REACHABLE_TRUE);
					}
					
					deviceList.repaint();
				}
			});

			dlm.addElement(device);
			serialIndex.put(serialNr, device);
		}
		else {
			serialIndex.get(serialNr).setNewDatagram(datagram);
			deviceList.repaint();
		}
	}

	/**
	 * Klasse, die die Timeouts regelmäßig kontrolliert und die Anzeige aktualisiert.
	 */
	class DeviceRefresher extends Thread {
		public DeviceRefresher() {
			super("UpdateTool DeviceRefresher");
		}

		/**
		 * Queues a timeout check about once a second until interrupted. A device turns inactive
		 * once its last datagram is 35 s or more old: a beacon at t=0 shows inactive on the first
		 * check at or after t=35 s.
		 */
		public void run() {
			while (!isInterrupted()) {
				
				// The map and the devices' listeners belong to the event thread, where beacons add
				// devices, so the timeouts are checked there.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						for (Device d : serialIndex.values()){
							d.testTimeout(35);
						}
					}
				});
				
				try { Thread.sleep(1000); }
				catch (InterruptedException iEx) { }
			}
		}
	}
}
