package de.evbelor.net.sftp;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * For the tests that connect over SSH without testing the host key check: answers its questions
 * (unknown or changed host key of a device stand-in, creating the known hosts file) with Yes, as a
 * user who trusts the stand-in would.
 */
public class TrustHostKeys implements BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback {
	private Thread answering;

	public void beforeAll(ExtensionContext context) {
		beforeEach(context);
	}

	public void beforeEach(ExtensionContext context) {
		if (answering != null)
			return;
		answering = new Thread() {
			public void run() {
				// a pane is answered once it has been seen showing for a while: an answer given
				// before the dialog has handled its own showing would be reset by it
				Set<Window> seen = new HashSet<Window>();
				while (!isInterrupted()) {
					Set<Window> showing = new HashSet<Window>();
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && showing.add(w) && seen.contains(w))
							answer(((JDialog) w).getContentPane().getComponents());
					seen = showing;
					try {
						sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		answering.setDaemon(true);
		answering.start();
	}

	public void afterEach(ExtensionContext context) {
		if (answering != null)
			answering.interrupt();
		answering = null;
	}

	public void afterAll(ExtensionContext context) {
		afterEach(context);
	}

	private static void answer(Component[] components) {
		for (Component c : components)
			if (c instanceof JOptionPane && String.valueOf(((JOptionPane) c).getMessage()).matches("(?s).*(host|\\.ssh).*")) {
				final JOptionPane pane = (JOptionPane) c;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						pane.setValue(JOptionPane.YES_OPTION);
					}
				});
			}
	}
}
