/*
 * List model whose changes run on the event dispatch thread. A call made on that thread runs at
 * once; from any other thread it is queued. Either way, the list and its events change only on
 * that thread.
 */
package de.evbelor.components.monitor;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * Die Einträge eines Monitors, als ListModel für eine JList. Änderungen aus anderen Threads
 * (der BMX-Verbindung) werden im Event-Dispatch-Thread ausgeführt.
 */
public class MonitorModel<T> extends AbstractListModel<T> {

	private ArrayList<T> items = new ArrayList<T>();

	public int getSize() {
		return items.size();
	}

	public T getElementAt(int index) {
		return items.get(index);
	}

	public void addItem(final T item) {
		invoke(new Runnable() {
			public void run() {
				items.add(item);
				fireIntervalAdded(MonitorModel.this, items.size() - 1, items.size() - 1);
			}
		});
	}

	public void clearItems() {
		invoke(new Runnable() {
			public void run() {
				int size = items.size();
				items.clear();
				// Nothing is fired for an empty list, since there is no removed interval to
				// report.
				if (size > 0)
					fireIntervalRemoved(MonitorModel.this, 0, size - 1);
			}
		});
	}

	private void invoke(Runnable r) {
		if (EventQueue.isDispatchThread())
			r.run();
		else
			EventQueue.invokeLater(r);
	}
}
