/*
 * Opens SftpUnlockDialog on a single-thread executor, because open blocks until the dialog ends
 * and returns a result code; the dialog is driven from the test thread. A wrong string brings up
 * an error message owned by the dialog and leaves the container not ready. The string the device
 * was started with makes the container ready and returns UNLOCK_SUCCESS, and Cancel on a second
 * container returns UNLOCK_CANCELLED. A toolkit-wide listener records any showing change of the
 * closing dialog or of the error pane that happens off the event thread, and that list must stay
 * empty.
 */
package de.evbelor.components.ssh;

import static org.junit.jupiter.api.Assertions.*;

import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.TrustHostKeys;
import de.evbelor.stub.device.DeviceProcess;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 15: the unlock dialog on a container of the device stand-in: wrong string, retry, success; Cancel. */
@ExtendWith(TrustHostKeys.class)
class SftpUnlockDialogTest {

	@Test
	void wrongStringShowsTheErrorThenTheRightOneUnlocksAndCancelCancels() throws Exception {
		DeviceProcess device = DeviceProcess.start("--ssh-string", "s3cret");
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// the error message and the closing of the dialog after an attempt belong on the event thread
		final List<String> offEventThread = new CopyOnWriteArrayList<String>();
		// Receives hierarchy events from every component while registered, and records only the
		// class name of the matching ones.
		AWTEventListener watch = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				HierarchyEvent e = (HierarchyEvent) event;
				Component c = e.getComponent();
				// A match needs a showing change outside the event thread, either of the unlock
				// dialog being hidden or of an option pane whose message holds "password is
				// wrong".
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !EventQueue.isDispatchThread()
						&& (c instanceof SftpUnlockDialog && !c.isShowing() || c instanceof JOptionPane
								&& String.valueOf(((JOptionPane) c).getMessage()).contains("password is wrong")))
					offEventThread.add(c.getClass().getSimpleName());
			}
		};
		// Registered before the dialog opens so every showing change is seen, and removed in
		// finally so it does not outlive the test.
		Toolkit.getDefaultToolkit().addAWTEventListener(watch, AWTEvent.HIERARCHY_EVENT_MASK);
		try {
			final SftpContainer container = new SftpContainer(device.ip(), 2222, 4711, "root");
			Future<Integer> result = pool.submit(new Callable<Integer>() {
				public Integer call() {
					return SftpUnlockDialog.open((Component) null, container);
				}
			});
			Window dlg = waitForWindow(SftpUnlockDialog.class, null);
			enter(dlg, "wrong");
			// The error is found as a JDialog owned by the unlock dialog.
			Window error = waitForWindow(JDialog.class, dlg);
			assertTrue(find(error, JOptionPane.class).get(0).getMessage().toString().contains("password is wrong"));
			click(error, "OK");
			// After the error is dismissed, polls up to 5 s until the password field is enabled
			// again, so the next attempt can be typed.
			for (int i = 0; i < 50 && !find(dlg, JPasswordField.class).get(0).isEnabled(); i++) Thread.sleep(100);
			assertTrue(dlg.isShowing());
			assertTrue(find(dlg, JLabel.class).get(0).getText().contains("Invalid evbeLor String"));
			assertFalse(container.isReady());

			enter(dlg, "s3cret");
			// open returns UNLOCK_SUCCESS only after the right string; the 30 s timeout fails the
			// test instead of hanging.
			assertEquals(SftpUnlockDialog.UNLOCK_SUCCESS, (int) result.get(30, TimeUnit.SECONDS));
			assertTrue(container.isReady());

			final SftpContainer other = new SftpContainer(device.ip(), 2222, 4711, "root");
			result = pool.submit(new Callable<Integer>() {
				public Integer call() {
					return SftpUnlockDialog.open((Component) null, other);
				}
			});
			click(waitForWindow(SftpUnlockDialog.class, null), "Cancel");
			assertEquals(SftpUnlockDialog.UNLOCK_CANCELLED, (int) result.get(10, TimeUnit.SECONDS));
			assertFalse(other.isReady());
			// The empty list is compared with assertEquals, so a failure names the classes that
			// changed off the event thread.
			assertEquals(new ArrayList<String>(), offEventThread);
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(watch);
			// shutdownNow interrupts an open call that is still blocked after a failure.
			pool.shutdownNow();
			device.stop();
		}
	}

	private static void enter(final Window dlg, final String text) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The text is set on the event thread, before OK is pressed.
				find(dlg, JPasswordField.class).get(0).setText(text);
			}
		});
		click(dlg, "OK");
	}

	/**
	 * Up to 300 polls of 100 ms, about 30 s; a null owner matches a window with any owner.
	 */
	private static Window waitForWindow(Class<? extends Window> type, Window owner) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (owner == null || w.getOwner() == owner)) return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static <T extends Component> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
		return found;
	}

	private static void click(Window w, final String text) throws Exception {
		for (final AbstractButton b : find(w, AbstractButton.class))
			if (text.equals(b.getText())) {
				// Only the first button with that text is clicked; invokeAndWait returns once its
				// action listeners have run on the event thread.
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
		throw new AssertionError("no button " + text);
	}
}
