/*
 * Runs one BMX request at a time and collects the answering telegrams into a MonitorModel. Each
 * refresh cancels any running action, clears the model and marks the connection connected. It then
 * registers a one-off listener, calls actionStarted and sends the request packet. When the
 * listener sees the end of the answer, it removes itself, sets the connection offline and reports
 * actionFinished. currentAction and currentListener hold the shared state that cancel uses.
 */
package de.evbelor.components.monitor;

import de.evbelor.net.bmx.BMXConnectionHandler;
import de.evbelor.net.bmx.BMXListenerAdapter;
import de.evbelor.net.bmx.BMXPackets;
import de.evbelor.net.bmx.BMXTelegram;

public abstract class BmxMonitorController {

	/**
	 * Action IDs passed to the subclass callbacks; ACTION_WAITING means no request is running.
	 */
	public static final int ACTION_WAITING = 0;
	public static final int ACTION_REFRESH_STATUS_TABLE = 1;
	public static final int ACTION_REFRESH_HISTORY = 2;

	private MonitorModel<BMXTelegram> model = new MonitorModel<BMXTelegram>();
	private BMXConnectionHandler conn;
	private BMXListenerAdapter currentListener;
	private int currentAction = ACTION_WAITING;

	public BmxMonitorController(BMXConnectionHandler connectionHandler) {
		this.conn = connectionHandler;
	}

	protected abstract void actionStarted(int actionID);

	protected abstract void actionFinished(int actionID);

	protected abstract void actionCanceled(int actionID);

	public MonitorModel<BMXTelegram> getModel() {
		return model;
	}

	/**
	 * Clean the table and refresh the status table
	 */
	public void refreshStatusTable() {
		if (currentAction != ACTION_WAITING)
			cancel();
		this.model.clearItems();

		conn.setConnectionStatus(this, BMXConnectionHandler.STATUS_CONNECTED);

		currentListener = new BMXListenerAdapter() {
			@Override
			public void getTelegram(BMXTelegram tel) {
				// A telegram whose address and date are both 0 is skipped and not listed.
				if (tel.getAddress() != 0 || tel.getDate() != 0)
					model.addItem(tel);
			}

			@Override
			public void addressTableCompleted() {
				// The listener is removed before actionFinished, and currentAction is reset
				// afterwards, so the subclass still receives the ID of the action that finished.
				cleanupAction(this);
				actionFinished(currentAction);
				currentAction = ACTION_WAITING;
			}
		};
		// The listener is registered before the packet is sent, so it is already in place when
		// answers arrive.
		conn.getBMXConnection().addBMXListener(currentListener);

		currentAction = ACTION_REFRESH_STATUS_TABLE;
		actionStarted(currentAction);

		conn.sendPacket(BMXPackets.constructGetTeleTabelle());

	}

	public void refreshHistory() {
		if (currentAction != ACTION_WAITING)
			cancel();
		this.model.clearItems();

		conn.setConnectionStatus(this, BMXConnectionHandler.STATUS_CONNECTED);

		currentListener = new BMXListenerAdapter() {
			@Override
			public void getTraceListe(BMXTelegram tel) {
				// Only telegrams with status function 6 or 2 are listed; others are ignored unless
				// their date is 0.
				if (tel.getStatusFunction() == 6
						|| tel.getStatusFunction() == 2) {
					model.addItem(tel);
				} else {
					// an entry without date marks the end of the list
					if (tel.getDate() == 0) {
						cleanupAction(this);
						actionFinished(currentAction);
						currentAction = ACTION_WAITING;
					}
				}

			}

		};
		conn.getBMXConnection().addBMXListener(currentListener);

		currentAction = ACTION_REFRESH_HISTORY;
		actionStarted(currentAction);

		conn.sendPacket(BMXPackets.constructTraceListe());
	}

	private void cancel() {
		// Called only while an action is running; the subclass gets actionCanceled with the ID of
		// the interrupted action.
		if (currentListener != null) {
			cleanupAction(currentListener);
			actionCanceled(currentAction);
			currentAction = ACTION_WAITING;
		}
	}

	private void cleanupAction(BMXListenerAdapter listener) {
		conn.getBMXConnection().removeBMXListener(listener);
		// Both finishing and canceling pass through here, so the connection status returns to
		// offline.
		conn.setConnectionStatus(this, BMXConnectionHandler.STATUS_OFFLINE);
	}

}
