/*
 * Adds five buttons to the example window, each running its job on a new thread so that network
 * calls stay off the event thread, and hands every Swing dialog back to the event thread with
 * EventQueue.invokeLater. About and Backup read a HostInformation from the device's HTTP port.
 * Backup and Users first require the SFTP container that SecureExample stores after a successful
 * unlock. Every result is reported through LibraryExample.show, and the German button swaps the
 * texts of four dialog classes for dialogs built after it runs.
 */
package de.evbelor.example;

import de.evbelor.components.about.AboutBox;
import de.evbelor.components.addressfield.JEsfPane;
import de.evbelor.components.backup.BackupProcess;
import de.evbelor.components.backup.BackupProcessListener;
import de.evbelor.components.login.ILoginUser;
import de.evbelor.components.login.UserPool;
import de.evbelor.components.pin.PinEntryDialog;
import de.evbelor.components.ssh.SftpUnlockDialog;
import de.evbelor.net.HostInformation;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.utils.localization.Messages;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The example's buttons for the dialogs: About (from HostInformation, with the dongle checks),
 * PIN entry, Backup and Users (both over the unlocked secure container of SecureExample), and
 * German texts for the dialogs through adoptLocalization.
 */
class DialogsExample {
	/**
	 * Called once from the LibraryExample constructor; the buttons appear in the grid in the order
	 * they are added here.
	 */
	static void addTo(final LibraryExample example) {
		add(example, "About", new Runnable() {
			public void run() {
				// hostInformation has already reported its exception when it returns null, so the
				// job just stops.
				final HostInformation hi = hostInformation(example);
				if (hi == null)
					return;
				example.show("About: editor free " + hi.isEditorFree() + ", config tool free " + hi.isConfigToolFree()
						+ ", comparable version " + Integer.toHexString(HostInformation.getComparableVersion(hi.getFwVersion())));
				// The HostInformation was fetched on the worker thread; only the AboutBox itself
				// is shown on the event thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						AboutBox.showDialog(example, hi);
					}
				});
			}
		});
		add(example, "PIN entry", new Runnable() {
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						// Whatever open returns, including on cancel, is printed as is.
						example.show("PIN entry returned " + PinEntryDialog.open(example, "Enter your PIN"));
					}
				});
			}
		});
		add(example, "Backup", new Runnable() {
			public void run() {
				backup(example);
			}
		});
		add(example, "Users", new Runnable() {
			public void run() {
				users(example);
			}
		});
		add(example, "Dialogs in German", new Runnable() {
			public void run() {
				// getBundle throws MissingResourceException if no matching bundle exists, which
				// ends this worker thread with no line in the output.
				Messages messages = new Messages(ResourceBundle.getBundle("de.evbelor.example.library", Locale.GERMAN));
				// adoptLocalization is static, so the new texts apply to these dialogs wherever
				// they are built afterwards.
				AboutBox.adoptLocalization(messages);
				PinEntryDialog.adoptLocalization(messages);
				SftpUnlockDialog.adoptLocalization(messages);
				JEsfPane.adoptLocalization(messages);
				example.show("Dialogs localized: they show the texts of library_de.properties from now on");
			}
		});
	}

	/** A button that runs the job on its own thread. */
	private static void add(LibraryExample example, String text, final Runnable job) {
		// Each click starts a fresh thread, so two quick clicks run the same job twice in
		// parallel.
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread(job).start();
			}
		});
		example.buttons.add(button);
	}

	private static HostInformation hostInformation(LibraryExample example) {
		try {
			// Any failure, including a NumberFormatException from the HTTP port field, is reported
			// and turned into null.
			return new HostInformation(example.host(), example.httpPort());
		} catch (Exception e) {
			example.show("Device information: " + e);
			return null;
		}
	}

	/**
	 * A null field means no unlock has succeeded yet, and isReady false means the container is not
	 * usable; both are reported before null is returned.
	 */
	private static SftpContainer container(LibraryExample example) {
		SftpContainer container = SecureExample.container;
		if (container == null || !container.isReady()) {
			example.show("Unlock the secure connection first");
			return null;
		}
		return container;
	}

	private static void backup(final LibraryExample example) {
		final SftpContainer container = container(example);
		// The HTTP request is skipped when there is no container, so the single null check below
		// covers both failures.
		final HostInformation hi = container == null ? null : hostInformation(example);
		if (hi == null)
			return;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFileChooser chooser = new JFileChooser();
				// Only a suggested name; the chooser's current directory decides where the file is
				// written.
				chooser.setSelectedFile(new File("backup.zip"));
				if (chooser.showSaveDialog(example) != JFileChooser.APPROVE_OPTION)
					return;
				final File file = chooser.getSelectedFile();
				// Because show hands each line to the event thread, these callbacks may arrive on
				// whatever thread BackupProcess uses.
				BackupProcess process = new BackupProcess(hi, container.getFileInterface(), new BackupProcessListener() {
					public void backupStarted() {
						example.show("Backup started");
					}

					public void backupFinished() {
						// file.length() is read when the finish is reported, so it gives the
						// archive's size then; File.length returns 0 for a missing file.
						example.show("Backup finished: " + file + " (" + file.length() + " bytes)");
					}

					public void backupFailed(int error) {
						example.show("Backup failed: " + error);
					}

					public void backupGroupChanged(String groupName, int filesInGroup) {
						example.show("Backup category " + groupName + ": " + filesInGroup + " files");
					}

					public void backupGroupIncrement() {
						example.show("Backup: next file");
					}
				});
				// every bit set: all categories
				process.startBackup(-1, file);
			}
		});
	}

	/**
	 * The UserPool is built and its user count read on this worker thread, before any dialog
	 * opens.
	 */
	private static void users(final LibraryExample example) {
		final SftpContainer container = container(example);
		if (container == null)
			return;
		final UserPool pool = new UserPool(container.getFileInterface());
		example.show("Users: " + pool.getUserArray().length + " on the device");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JTextField name = new JTextField("user");
				JPasswordField password = new JPasswordField();
				JTextField path = new JTextField("backup_restore|backup");
				// Two columns, a label followed by its field, for three rows.
				JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
				form.add(new JLabel("User name")); form.add(name);
				form.add(new JLabel("Password")); form.add(password);
				form.add(new JLabel("Path")); form.add(path);
				if (JOptionPane.showConfirmDialog(example, form, "Log in", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;
				// getPassword gives a char array, turned into a String for the pool; null means no
				// user matches this name and password.
				ILoginUser user = pool.getUser(name.getText(), new String(password.getPassword()));
				if (user == null) {
					example.show("Users: wrong name or password");
					return;
				}
				// The path text is passed unchanged to both hasAccess and getLevel, so the two
				// answers refer to the same path.
				example.show("Users: logged in as " + user + ", " + path.getText() + ": access " + user.hasAccess(path.getText())
						+ ", level " + user.getLevel(path.getText()) + (user.changePassword() ? ", must change the password" : ""));
				JPasswordField newPassword = new JPasswordField();
				// Cancelling or closing this dialog leaves the password unchanged.
				if (JOptionPane.showConfirmDialog(example, new Object[] { "New password for " + user.getUsername(), newPassword }, "Change password", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;
				// The password is first set on the user object; pool.save then writes it, and its
				// return value is printed as is.
				user.setPassword(new String(newPassword.getPassword()));
				example.show("Users: new password saved " + pool.save(user));
			}
		});
	}
}
