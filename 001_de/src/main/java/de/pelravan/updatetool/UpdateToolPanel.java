/*
 * Puts the device discovery panel on the left and, on the right, a card stack that switches
 * between an empty card, the preparation panel and the update panel. Both the discovery panel and
 * the two right-hand panels share one controller. deviceSelected picks the card to show and hands
 * the device to at most one of the two panels.
 */
package de.pelravan.updatetool;

import de.evbelor.net.mcast.utils.MCastGlobals;
import de.pelravan.updatetool.discovery.Device;
import de.pelravan.updatetool.discovery.DiscoveryPanel;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.net.SocketException;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class UpdateToolPanel extends JPanel {
	public static final String EMPTY = "empty";
	public static final String PREPARATION = "prep";
	public static final String UPDATE = "update";
	
	private UpdateController controller;
	private DiscoveryPanel discovery;
	private PreparationPanel preparation;
	private UpdatePanel update;
	private JPanel right;
	private CardLayout cards;
	
	public UpdateToolPanel() {
		// Layout
		setLayout(new GridLayout(1, 2));

		// Init UpdateController
		try {
			controller = new UpdateController();
		} catch (SocketException e) {
			e.printStackTrace();
			// When the controller cannot be created, no further components are added and cards,
			// right and both panels stay null.
			return;
		}

		// DiscoverPanel links
		discovery = new DiscoveryPanel(this, controller);
		add(discovery);
		
		// rechter Bereich
		right = new JPanel();
		add(right);

		// Cards anlegen und Panels reinschieben
		cards = new CardLayout();
		right.setLayout(cards);
		preparation = new PreparationPanel(controller);
		update = new UpdatePanel(controller);
		right.add(new JPanel(), EMPTY);
		right.add(preparation, PREPARATION);
		right.add(update, UPDATE);
	}
	
	/**
	 * Ein Device wurde neu Selektiert, dabei kann es sein, dass
	 * gar kein Device mehr ausgewählt ist.
	 * 
	 * @param device das selektierte Gerät
	 */
	public void deviceSelected(Device device) {
		// A null device or one not reported as REACHABLE_TRUE shows the empty card, and both
		// panels receive null so their forms are disabled.
		if(device == null || device.isReachable() != MCastGlobals.REACHABLE_TRUE) {
			cards.show(right, EMPTY);
			preparation.setDevice(null);
			update.setDevice(null);
		} else {
			// A reachable device in rescue mode goes only to the update panel; any other reachable
			// device goes only to the preparation panel. The panel not chosen receives null so it
			// drops its previous device.
			if(device.isInRescueMode()) {
				preparation.setDevice(null);
				update.setDevice(device);
				cards.show(right, UPDATE);
			} else {
				preparation.setDevice(device);
				update.setDevice(null);
				cards.show(right, PREPARATION);
			}
		}
	}
}
