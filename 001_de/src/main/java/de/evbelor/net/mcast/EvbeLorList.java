/*
 * Swing list of devices that announce themselves over multicast. It registers a listener on the
 * shared MulticastThread, sends a discover, and adds each newly seen beacon as a row. Incoming
 * callbacks are moved onto the event dispatch thread, where a set of description strings filters
 * out duplicates. Version 2 rows are coloured by an asynchronous reachability test and get an icon
 * when the device reports rescue mode; startListening and stopListening bracket the subscription.
 */
package de.evbelor.net.mcast;

import de.evbelor.net.mcast.packets.v1.Beacon;
import de.evbelor.net.mcast.packets.v2.EpDatagram;
import de.evbelor.net.mcast.utils.MCastGlobals;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

public class EvbeLorList extends JList {

	private DefaultListModel listModel;
	private MulticastThread multicastThread;
	private Icon iconRescue;
	/**
	 * Text keys of rows already in the model; a datagram whose toString matches a key is dropped,
	 * so equal descriptions show as one row.
	 */
	private HashSet<String> serialIndex = new HashSet<String>();

	/**
	 * Create the list.
	 */
	public EvbeLorList(MulticastThread multicastThread) {
		listModel = new DefaultListModel();
		setModel(listModel);
		
		this.multicastThread = multicastThread;

		iconRescue = new ImageIcon(getClass().getResource("rescue.png"));
		
		setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				
				// Version 1 beacons get one fixed background; no reachability test runs for them.
				if (value instanceof Beacon) c.setBackground(new Color(255, 148, 148));
				if (value instanceof EpDatagram) {
					// Colour follows isReachable. Rows stay grey until the reachability test
					// finishes.
					switch (((EpDatagram)value).isReachable()) {
						case MCastGlobals.REACHABLE_FALSE: // not reachable
							c.setBackground(new Color(255, 255, 148));
							break;
						case MCastGlobals.REACHABLE_TRUE: // reachable
							c.setBackground(new Color(148, 255, 148));
							break;
						case MCastGlobals.REACHABLE_UNKNOWN: // unknown
							c.setBackground(new Color(192, 192, 192));
							break;
					}
					
					// isInRescueMode reads the rescue bit of bFlags from the body.
					if ((c instanceof JLabel) && ((EpDatagram)value).isInRescueMode())
						((JLabel)c).setIcon(iconRescue);
				}
					
				return c;
			}
		});
	}
	
	/**
	 * Bridge from MulticastThread to the list model; JSON datagrams fall to the interface default
	 * and are ignored here.
	 */
	private DatagramListener datagramListener = new DatagramListenerAdapter() {
		@Override
		public void receivedBeacon(final Beacon beacon) {
			// The duplicate check and the model change run on the event dispatch thread, because
			// this listener is called from the multicast receiving threads.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// dont update list if beacon already known
					if (!serialIndex.contains(beacon.toString())) {
						listModel.addElement(beacon);
						serialIndex.add(beacon.toString());
					}
				}
			});
		}
		
		@Override
		public void receivedBeacon(final EpDatagram datagram) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					addDatagramToList(datagram);
				}
				
			});
		}		
	};

	/**
	 * The reachability test starts before the row is added; its callback only repaints, so a
	 * callback that arrives early does no harm and the next paint shows the new colour.
	 */
	private void addDatagramToList(EpDatagram datagram) {
		// dont update list if beacon already known
		if (!serialIndex.contains(datagram.toString())) {
			datagram.testReachable(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					repaint();
				}
			});
			listModel.addElement(datagram);
			revalidate();		
			
			serialIndex.add(datagram.toString());
		}
	}
	
	/**
	 * The listener is added before the discover goes out, so quick beacon replies are not missed.
	 */
	public void startListening(short ownerType) {
		multicastThread.addListener(datagramListener);
		multicastThread.sendBytes(EpDatagram.getDiscoverDatagram(ownerType).getBytes());
	}

	/**
	 * With clear set, both rows and duplicate keys go, so a later start lists every device again;
	 * without it, known devices stay and are not added twice.
	 */
	public void stopListening(boolean clear) {
		multicastThread.removeListener(datagramListener);
		if (clear) {
			listModel.clear();
			serialIndex.clear();
		}
	}
}
