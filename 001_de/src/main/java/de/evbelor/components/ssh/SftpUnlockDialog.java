/*
 * Asks the user for a passphrase in a modal dialog and uses it to initialise a SftpContainer
 * without blocking the Swing event thread. open() builds the dialog, blocks in setVisible until
 * the dialog is hidden, then returns the unlockStatus code. Pressing OK runs tryUnlock, which
 * starts one thread for SftpContainer.init and a second thread that polls the shared volatile
 * status every 100 ms. When the status changes, that second thread either hides the dialog or
 * shows the error text and re-enables input, on the event thread. Cancel, Escape and the window
 * close box all go through windowClosing, which marks the attempt cancelled and interrupts both
 * threads.
 */
package de.evbelor.components.ssh;

import de.evbelor.components.WindowUtils;
import de.evbelor.net.sftp.EvbeLorSftpException;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.utils.localization.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class SftpUnlockDialog extends JDialog {
	
	/**
	 * Result codes kept in unlockStatus; RUNNING is both the starting value and the state during
	 * an attempt, and the waiter thread loops only while it holds.
	 */
	public static final int UNLOCK_RUNNING   = -1;
	public static final int UNLOCK_SUCCESS   = 0;
	public static final int UNLOCK_FAILED    = 1;
	public static final int UNLOCK_CANCELLED = 2;
	
	private SftpContainer sftpContainer = null;
	
	/**
	 * Defaults used until adoptLocalization replaces them; being static, a replacement applies to
	 * every dialog built afterwards.
	 */
	private static String STRING_DIALOG_TITLE     = "Login evbeLor";
	private static String STRING_PASSPHRASE       = "evbeLor String";
	private static String STRING_PASSPHRASE_ERROR = "<html><font color=red>Invalid evbeLor String</font></html>";
	private static String STRING_BUTTON_OK        = "OK";
	private static String STRING_BUTTON_CANCEL    = "Cancel";
	
	private String message = null;
	private JPasswordField inputPassphrase = null;
	private JLabel labelInfo = null;
	private JButton btnOK = null;
	private JButton btnCancel = null;
	
	/**
	 * Set per attempt in tryUnlock and cleared by each thread when it ends, or by windowClosing
	 * when it interrupts them.
	 */
	private Thread unlockThread = null;
	private Thread unlockWaitThread = null;
	/**
	 * Written by the worker, the event thread and windowClosing and read by the waiter, hence
	 * volatile so each thread sees the latest code.
	 */
	private volatile int unlockStatus = UNLOCK_RUNNING;
	
	public static void adoptLocalization(Messages message) {
		STRING_DIALOG_TITLE = message.getString("sftpunlock.dialog.title");
		STRING_PASSPHRASE = message.getString("sftpunlock.dialog.passphrase");
		STRING_PASSPHRASE_ERROR = message.getString("sftpunlock.dialog.error");
		STRING_BUTTON_OK = message.getString("sftpunlock.dialog.ok");
		STRING_BUTTON_CANCEL = message.getString("sftpunlock.dialog.cancel");
	}
	
	/**
	 * Konstruiert einen evbeLor Unlock Dialog über einem Dialog
	 * @param parent
	 * @param c
	 */
	private SftpUnlockDialog(Dialog parent, SftpContainer c) {
		// The title given here is replaced by STRING_DIALOG_TITLE in prepareDialog.
		super(parent, "Secure Connection", true);
		this.sftpContainer = c;
		prepareDialog();
	}
	
	/**
	 * Konstruiert einen evbeLor Unlock Dialog über einem Frame
	 * @param parent
	 * @param c
	 */	
	private SftpUnlockDialog(Frame parent, SftpContainer c) {
		super(parent, true);
		this.sftpContainer = c;
		prepareDialog();
	}

	/**
	 * Initialisiert die Basiseigenschaften des Dialogs
	 */	
	private void prepareDialog() {
		setTitle(STRING_DIALOG_TITLE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent arg0) {
				// A SUCCESS status is kept; a RUNNING attempt or a previous FAILED one becomes
				// CANCELLED, so closing after a wrong passphrase reports a cancel rather than a
				// failure. JDialog's default hide-on-close handling hides the dialog after this
				// listener runs.
				if(unlockStatus == UNLOCK_RUNNING || unlockStatus == UNLOCK_FAILED) {
					unlockStatus = UNLOCK_CANCELLED;
				}
				if(unlockThread != null) {
					// Interrupting the waiter only wakes its sleep; it leaves its loop because the
					// status is no longer RUNNING.
					unlockThread.interrupt();
					unlockThread = null;
				}
				if (unlockWaitThread != null) {
					unlockWaitThread.interrupt();
					unlockWaitThread = null;
				}
			}			
		});
		createContents();			
	}

	/**
	 * Erstellt den Inhalt des Dialogs
	 */	
	private void createContents() {
	    Container cp = getContentPane();
	    cp.setLayout(new BorderLayout(10, 10));
	    JPanel panel1 = new JPanel(new GridLayout(2, 1, 5, 0));
	    cp.add(panel1, BorderLayout.CENTER);
	    
	    labelInfo = new JLabel(STRING_PASSPHRASE);
	    panel1.add(labelInfo);
	    
	    inputPassphrase = new JPasswordField();
	    inputPassphrase.addKeyListener(new KeyAdapter() {
	    	public void keyReleased(KeyEvent key) {
	    		super.keyReleased(key);
	    		// Enter and Escape are mapped to the two buttons so keyboard use follows the same
	    		// paths as mouse clicks.
	    		if (key.getKeyCode() == KeyEvent.VK_ENTER) btnOK.doClick();
	    		else if (key.getKeyCode() == KeyEvent.VK_ESCAPE) btnCancel.doClick();
	    	}
	    });
	    panel1.add(inputPassphrase);
	    inputPassphrase.setPreferredSize(new Dimension(250, inputPassphrase.getPreferredSize().height));
	    
	    JPanel panelButtons = new JPanel();
	    cp.add(panelButtons, BorderLayout.SOUTH);

	    btnOK = new JButton(STRING_BUTTON_OK);
	    btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg1) {
				tryUnlock(inputPassphrase.getPassword());
			}	    	
	    });
	    panelButtons.add(btnOK);

	    btnCancel = new JButton(STRING_BUTTON_CANCEL);
	    btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				unlockStatus = UNLOCK_CANCELLED;
				// Routes cancel through windowClosing, so the worker threads are interrupted and
				// the dialog is hidden the same way as with the close box.
				dispatchEvent(new WindowEvent(SftpUnlockDialog.this, WindowEvent.WINDOW_CLOSING));
			}
	    });
	    panelButtons.add(btnCancel);
	    
	    pack();
	    
	    inputPassphrase.requestFocus();
	    // Centres the dialog on its owner here; open() moves it again afterwards with
	    // setLocationRelativeTo.
	    WindowUtils.centerComponent(this, getOwner());
	}
	
	/**
	 * Versucht den Sftp Container mit der Passphrase zu initialisieren
	 * @param pass Eingegebene Passphrase
	 */	
	private void tryUnlock(final char[] pass) {
		if(pass != null) {
			// Input and OK stay disabled during the attempt so no second pair of threads can
			// start; only the failure branch of the waiter re-enables them.
			inputPassphrase.setEnabled(false);
			btnOK.setEnabled(false);
			unlockThread = new Thread() {
				public void run() {
					try {
						// init runs on this thread so the event thread stays free to repaint and
						// to handle Cancel while it works.
						sftpContainer.init(new String(pass));
						unlockStatus = UNLOCK_SUCCESS;
					} catch (final EvbeLorSftpException e) {
						// The message box, shown on the event thread, blocks this thread, so
						// UNLOCK_FAILED is set only after the user dismisses it. Until then the
						// waiter keeps polling.
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(SftpUnlockDialog.this, e.getLocalizedMessage());
								}
							});
						} catch (InterruptedException ie) {
						} catch (InvocationTargetException ie) {
						}
						unlockStatus = UNLOCK_FAILED;
					}
					unlockThread = null;
				}
			};
			unlockWaitThread = new Thread() {
				public void run() {
					// Polls every 100 ms; an interrupt only cuts the current sleep short, and the
					// loop ends only when the status changes.
					while(unlockStatus == UNLOCK_RUNNING) {
						try {
							sleep(100);
						} catch (InterruptedException e) { }
					}
					// Captured before invokeLater so the event thread acts on the status that
					// ended the loop. A CANCELLED result also hides the dialog.
					final boolean done = unlockStatus == UNLOCK_SUCCESS || unlockStatus == UNLOCK_CANCELLED;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if(done) {
								setVisible(false);
							} else {
								// Nothing resets this label, so the error text stays on later
								// attempts until the dialog closes.
								labelInfo.setText(STRING_PASSPHRASE_ERROR);
								btnOK.setEnabled(true);
								inputPassphrase.setEnabled(true);
							}
						}
					});
					unlockWaitThread = null;
				}
			};
			// Reset before the threads start; otherwise the waiter would see the FAILED code of
			// the last attempt and stop at once.
			unlockStatus = UNLOCK_RUNNING;
			unlockThread.start();
			unlockWaitThread.start();
		}
	}
	
	/**
	 * Öffnet den Passphrase Dialog
	 * @param parent Parent Komponente
	 * @param c Sftp Container
	 * @return Status des Entsperrens
	 */
	public static int open(Component parent, SftpContainer c) {
		// setVisible blocks here because the dialog is modal, so the status is read only after the
		// dialog has been hidden.
		SftpUnlockDialog dlg = new SftpUnlockDialog(JOptionPane.getFrameForComponent(parent), c);
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		switch(dlg.unlockStatus) {
		case UNLOCK_RUNNING:
			System.out.println("Unlock Running");
			break;
		case UNLOCK_SUCCESS:
			System.out.println("Unlock Success");
			break;
		case UNLOCK_FAILED:
			System.out.println("Unlock Failed");
			break;
		case UNLOCK_CANCELLED:
			System.out.println("Unlock Cancelled");
			break;
		}
		return dlg.unlockStatus;
	}

	/**
	 * Öffnet den Passphrase Dialog
	 * @param parent Parent dialog
	 * @param c Sftp Container
	 * @return 0 wenn erfolgreich, Fehlercode sonst
	 */
	public static int open(Dialog parent, SftpContainer c) {
		// Same as the Component overload, but owned by the given dialog and without the status
		// printout.
		SftpUnlockDialog dlg = new SftpUnlockDialog(parent, c);
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return dlg.unlockStatus;
	}
}
