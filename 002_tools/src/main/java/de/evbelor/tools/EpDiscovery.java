/*
 * Swing window that finds devices from multicast beacons, lists them, and shows the selected
 * device's address, firmware and four ports in read-only fields. The constructor starts one
 * MulticastThread and shares it with the list and with every NetworkConfiguration it opens. A
 * selection listener fills the fields and enables the browser and configuration actions for an
 * EpDatagram entry, and clears and disables everything otherwise. A refresh stops listening, waits
 * two seconds on a background thread, then starts listening again with the same config type.
 */
package de.evbelor.tools;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.evbelor.net.mcast.EvbeLorList;
import de.evbelor.net.mcast.MulticastThread;
import de.evbelor.net.mcast.packets.v2.BodyBeaconEP;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.packets.v2.EpDatagramBody;
import de.evbelor.net.mcast.utils.MCastGlobals;
import de.evbelor.utils.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EpDiscovery extends JFrame {
	private EvbeLorList evbeLorList;
	private MulticastThread mt;
	private JLabel hostL;
	private JLabel fwL;
	private JLabel portHttpL;
	private JLabel portSshL;
	private JLabel portBmxTcpL;
	private JLabel portBmxUdpL;
	private JTextField hostTf = new JTextField("");
	private JTextField fwTf = new JTextField("");
	private JTextField portHttp = new JTextField("");
	private JTextField portSsh = new JTextField("");
	private JTextField portBmxTcp = new JTextField("");
	private JTextField portBmxUdp = new JTextField("");
	/**
	 * Two equal columns that grow with the window; the row spec starts empty because every row is
	 * appended while components are added.
	 */
	protected FormLayout formLayout = new FormLayout("90dlu:grow, 90dlu:grow", "");
	protected DefaultFormBuilder formBuilder = new DefaultFormBuilder(formLayout);
	private AbstractAction configAction;
	private AbstractAction openInBrowserAction;

	/**
	 * The look and feel is set on the event dispatch thread before the frame is built; if Nimbus
	 * cannot be loaded, the error is printed and the frame opens with the default look and feel.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				}
				catch (ClassNotFoundException e) {
					System.out.println("No Nimbus Look&Feel installed");
				}
				catch (InstantiationException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (UnsupportedLookAndFeelException e) {
					e.printStackTrace();
				}
				new EpDiscovery().setVisible(true);
			}
		});
	}

	private String urlstr;

	public EpDiscovery() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		URL resource = this.getClass().getResource("/icons/Find16.gif");
		setIconImage(new ImageIcon(resource).getImage());

		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(new JMenuItem(new AbstractAction(Messages.getString("action.refresh")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshList();
			}
		}));

		// The one multicast thread for this window, set to the config type, is started here and
		// passed to the list and later to NetworkConfiguration.
		mt = new MulticastThread(MulticastThread.DEFAULT_IP, MulticastThread.DEFAULT_PORT, MCastGlobals.BMX_MCAST_TYPE_CONFIG);
		mt.start();

		evbeLorList = new EvbeLorList(mt);

		hostL = new JLabel(Messages.getString("property.ip_address"));
		hostTf.setEditable(false);
		hostTf.setFont(hostTf.getFont().deriveFont(Font.BOLD));
		hostTf.setCursor(new Cursor(Cursor.HAND_CURSOR));
		hostTf.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (hostTf.getText().length() > 0) {
					try {
						BrowserLauncher.openURL("http://" + hostTf.getText() + ":" + portHttp.getText());
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		fwL = new JLabel(Messages.getString("property.firmware"));
		fwTf.setEditable(false);
		fwTf.setFont(fwTf.getFont().deriveFont(Font.BOLD));

		portHttpL = new JLabel(Messages.getString("property.port_http"));
		portHttp.setEditable(false);
		portHttp.setFont(portHttp.getFont().deriveFont(Font.BOLD));

		portSshL = new JLabel(Messages.getString("property.port_ssh"));
		portSsh.setEditable(false);
		portSsh.setFont(portSsh.getFont().deriveFont(Font.BOLD));

		portBmxTcpL = new JLabel(Messages.getString("property.port_bmx_tcp"));
		portBmxTcp.setEditable(false);
		portBmxTcp.setFont(portBmxTcp.getFont().deriveFont(Font.BOLD));

		portBmxUdpL = new JLabel(Messages.getString("property.port_bmx_udp"));
		portBmxUdp.setEditable(false);
		portBmxUdp.setFont(portBmxUdp.getFont().deriveFont(Font.BOLD));

		// Takes the serial and firmware from the selected beacon; if the selection is not an
		// EpDatagram it returns before any dialog opens, and the body is cast to BodyBeaconEP, so
		// the body must be a beacon.
		configAction = new AbstractAction(Messages.getString("action.network_setup")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				String fw = "";
				int serial = 0;
				Object selectedValue = evbeLorList.getSelectedValue();
				if (selectedValue instanceof EpDatagram) {
					EpDatagram epDatagram = (EpDatagram) selectedValue;
					serial = epDatagram.getBody().getPropertyInteger("bSernr");
					BodyBeaconEP beacon = (BodyBeaconEP) epDatagram.getBody();
					fw = beacon.getCompleteVersion();
				}
				else {
					// nothing to configure without a selected datagram
					return;
				}

				// finished(true) rebuilds the list through refreshList; a false result only prints
				// the outcome.
				NetworkConfiguration nc = new NetworkConfiguration(EpDiscovery.this, mt, serial, fw) {
					@Override
					protected void finished(boolean result) {
						System.out.println("finished network configuration: " + result);
						if (result) {
							refreshList();
						}
					}
				};
				nc.showNetworkConfiguration();
			}
		};

		// Unlike the host-field click this does not test for an empty host, so it relies on being
		// enabled only while an EpDatagram is selected.
		openInBrowserAction = new AbstractAction(Messages.getString("action.open_in_browser")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowserLauncher.openURL("http://" + hostTf.getText() + ":" + portHttp.getText());
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		};

		formBuilder.setDefaultDialogBorder();
		formBuilder.setRowGroupingEnabled(true);
		// This is the only row that grows vertically, at least 60dlu; the list's CellConstraints
		// span both columns.
		formBuilder.appendRow("fill:60dlu:grow");
		formBuilder.add(new JScrollPane(evbeLorList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), new CellConstraints(1, formBuilder.getRow(), 2, 1));

		// Each pair goes on a fresh pref row, with the label in column 1 and the field in column
		// 2.
		nextRow(formBuilder);
		addComp(hostL, formBuilder, 1);
		addComp(hostTf, formBuilder, 2);

		nextRow(formBuilder);
		addComp(fwL, formBuilder, 1);
		addComp(fwTf, formBuilder, 2);

		nextRow(formBuilder);
		addComp(portHttpL, formBuilder, 1);
		addComp(portHttp, formBuilder, 2);

		nextRow(formBuilder);
		addComp(portSshL, formBuilder, 1);
		addComp(portSsh, formBuilder, 2);

		nextRow(formBuilder);
		addComp(portBmxTcpL, formBuilder, 1);
		addComp(portBmxTcp, formBuilder, 2);

		nextRow(formBuilder);
		addComp(portBmxUdpL, formBuilder, 1);
		addComp(portBmxUdp, formBuilder, 2);

		// Two calls in a row leave an empty pref row between the port fields and the buttons.
		nextRow(formBuilder);
		nextRow(formBuilder);
		addComp(new JButton(openInBrowserAction), formBuilder, 1);
		// Both buttons start disabled and are only enabled by the selection listener.
		openInBrowserAction.setEnabled(false);
		addComp(new JButton(configAction), formBuilder, 2);
		configAction.setEnabled(false);

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(formBuilder.getPanel(), BorderLayout.CENTER);

		setTitle(Messages.getString("title"));
		setSize(400, 450);

		this.evbeLorList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				Object selectedValue = evbeLorList.getSelectedValue();
				if (selectedValue instanceof EpDatagram) {
					EpDatagram epDatagram = (EpDatagram) selectedValue;
					// Reachable or unknown sets the host quietly, not reachable also shows a
					// notice, and any other value leaves the previous host text in place.
					if (epDatagram.isReachable() == MCastGlobals.REACHABLE_TRUE
					    || epDatagram.isReachable() == MCastGlobals.REACHABLE_UNKNOWN) {
						hostTf.setText(epDatagram.getHeader().getInetAddress("hIP").getHostAddress());
					}
					else if (epDatagram.isReachable() == MCastGlobals.REACHABLE_FALSE) {
						hostTf.setText(epDatagram.getHeader().getInetAddress("hIP").getHostAddress());
						JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						                              Messages.getString("message.not_reachable"),
						                              Messages.getString("message.notice"), JOptionPane.INFORMATION_MESSAGE);
					}
					EpDatagramBody body = epDatagram.getBody();
					BodyBeaconEP beacon = (BodyBeaconEP) body;
					fwTf.setText(beacon.getCompleteVersion());
					// The mask reads the 16-bit port as unsigned, so a stored short of -1 shows as
					// 65535, and 8080 stays 8080.
					portHttp.setText(Integer.toString(body.getPropertyShort("bPortHttp") & 0xffff));
					portSsh.setText(Integer.toString(body.getPropertyShort("bPortSsh") & 0xffff));
					portBmxTcp.setText(Integer.toString(body.getPropertyShort("bPortBmx") & 0xffff));
					portBmxUdp.setText(Integer.toString(body.getPropertyShort("bPortUdp") & 0xffff));
					openInBrowserAction.setEnabled(true);
					// The short is sign-extended to int, but bit 0x200 is kept, so the test gives
					// 512 or 0; e.g. flags 0x0201 enable the action and 0x0001 disable it.
					int flags = body.getPropertyShort("bFlags");
					// bit 0x200: device supports network configuration
					boolean hasNetworkConfig = (flags & 0x200) > 0;
					configAction.setEnabled(hasNetworkConfig);
				}
				else {
					// Reached when the selection is cleared or is not an EpDatagram; both actions
					// are disabled so neither can run on stale field text.
					hostTf.setText("");
					fwTf.setText("");
					portHttp.setText("");
					portSsh.setText("");
					portBmxTcp.setText("");
					portBmxUdp.setText("");
					openInBrowserAction.setEnabled(false);
					configAction.setEnabled(false);
				}
			}
		});
		// Listening starts only after the selection listener is attached; refreshList later stops
		// and restarts it with the same type.
		evbeLorList.startListening(MCastGlobals.BMX_MCAST_TYPE_CONFIG);

		setLocationRelativeTo(null);
	}

	/**
	 * The two-second pause runs on its own thread so the event dispatch thread stays free, while
	 * the stop and start calls are posted to the event queue so the list is only changed there. If
	 * the sleep is interrupted, the trace is printed and listening restarts at once.
	 */
	private void refreshList() {
		new Thread() {
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						evbeLorList.stopListening(true);
					}
				});

				try {
					Thread.sleep(2000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						evbeLorList.startListening(MCastGlobals.BMX_MCAST_TYPE_CONFIG);
					}
				});
			};
		}.start();
	}

	/**
	 * Appends a 3dlu gap row and a pref row, then moves the cursor two rows down onto the new pref
	 * row, so repeated calls keep rows evenly spaced.
	 */
	protected void nextRow(DefaultFormBuilder formBuilder) {
		formBuilder.appendRow("3dlu");
		formBuilder.appendRow("pref");
		formBuilder.nextLine(2);
	}

	/**
	 * Places one component in the given column of the builder's current row, one cell wide and
	 * high.
	 */
	protected void addComp(Component comp, DefaultFormBuilder formBuilder, int col) {
		formBuilder.add(comp, new CellConstraints(col, formBuilder.getRow()));
	}

	public String getUrlstr() {
		return urlstr;
	}
}
