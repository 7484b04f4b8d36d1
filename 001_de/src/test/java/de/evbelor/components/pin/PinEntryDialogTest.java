/*
 * PinEntryDialog.open is modal and returns the PIN, so open() calls it on a separate thread and
 * polls for the showing dialog. It keeps the dialog in dlg, and the opener thread stores the
 * return value in result. press clicks keypad buttons by their text on the event thread, and
 * caretAndBack puts the caret at a position and presses "<-". The test checks that OK returns the
 * edited PIN and Cancel returns null.
 */
package de.evbelor.components.pin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

/** Job 14: the keypad PIN entry returns the PIN on OK and null on Cancel. */
class PinEntryDialogTest {

	/**
	 * Written by the opener thread and read only after join, which makes the write visible to the
	 * test thread.
	 */
	private String result;
	private PinEntryDialog dlg;

	/** Opens the dialog on its own thread (it is modal) and waits until it shows. */
	private Thread open() throws Exception {
		Thread t = new Thread() {
			public void run() {
				result = PinEntryDialog.open(null, "Enter the PIN");
			}
		};
		t.start();
		dlg = null;
		// The sleep sits in the loop's update, so up to 100 rounds are checked 100 ms apart.
		for (int i = 0; i < 100 && dlg == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof PinEntryDialog && w.isShowing()) dlg = (PinEntryDialog) w;
		return t;
	}

	private static <T> T find(Component c, Class<T> type, String text) {
		// With a text given, c is cast to AbstractButton, so a text is passed only when looking
		// for buttons; the first match in depth-first order is returned, or null.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}

	private <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	private void press(final String... keys) throws Exception {
		edt(new Callable<Object>() { public Object call() {
			for (String key : keys) find(dlg, AbstractButton.class, key).doClick();
			return null;
		} });
	}

	private String caretAndBack(final int caret) throws Exception {
		return edt(new Callable<String>() { public String call() {
			JPasswordField pin = find(dlg, JPasswordField.class, null);
			pin.setCaretPosition(caret);
			find(dlg, AbstractButton.class, "<-").doClick();
			return new String(pin.getPassword());
		} });
	}

	@Test
	void okGivesTheTypedPinAndCancelNull() throws Exception {
		Thread t = open();
		press("1", "2", "3", "4", "0");
		// the back key removes the digit before the caret, at the start nothing
		assertEquals("12340", caretAndBack(0));
		assertEquals("1340", caretAndBack(2));
		press(PinEntryDialog.pinentry_dialog_ok);
		t.join(5000);
		assertEquals("1340", result);

		// A second open runs a new thread, whose Cancel result of null overwrites the earlier
		// "1340".
		t = open();
		press("7");
		press(PinEntryDialog.pinentry_dialog_cancel);
		t.join(5000);
		assertNull(result);
	}
}
