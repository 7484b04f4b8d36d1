/*
 * Adds the Unlock button, which builds an SftpContainer from the host, the SSH and BMX ports and
 * the user root, then opens the unlock dialog. On success the container is published in the static
 * field that EditorExample and DialogsExample read. A worker thread then lists two folders and
 * prints the first line of users.xml.
 */
package de.evbelor.example;

import de.evbelor.components.ssh.SftpUnlockDialog;
import de.evbelor.net.sftp.FileInterface;
import de.evbelor.net.sftp.SftpContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.JButton;

/** The example's button for the secure connection: unlock it with the evbeLor String, then a few file calls. */
class SecureExample {
	/** The unlocked container, for the other examples. */
	static SftpContainer container;

	static void addTo(final LibraryExample example) {
		JButton button = new JButton("Unlock");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final SftpContainer c = new SftpContainer(example.host(), example.sshPort(), example.bmxPort(), "root");
				// The dialog runs on the event thread; a failed or cancelled unlock keeps any
				// earlier container.
				int status = SftpUnlockDialog.open(example, c);
				example.show("Unlock: " + (status == SftpUnlockDialog.UNLOCK_SUCCESS ? "success"
						: status == SftpUnlockDialog.UNLOCK_CANCELLED ? "cancelled" : "failed (" + status + ")"));
				if (status != SftpUnlockDialog.UNLOCK_SUCCESS)
					return;
				// Assigned only after success, so the other examples never see a container whose
				// unlock failed.
				container = c;
				new Thread() {
					public void run() {
						try {
							FileInterface fi = container.getFileInterface();
							example.show("Folders in /home/bt1: " + Arrays.toString(fi.getDirectoryList("/home/bt1")));
							example.show("Files in /home/bt1/config: " + Arrays.toString(fi.getFileList("/home/bt1/config")));
							InputStream in = fi.readFromFile("/home/bt1/config/users.xml", true);
							// readAllBytes reads the whole file; trim and split on newline then
							// keep only its first line.
							example.show("/home/bt1/config/users.xml: "
									+ (in == null ? "not found" : new String(in.readAllBytes(), "UTF-8").trim().split("\n")[0]));
						} catch (Exception ex) {
							example.show("Secure connection: " + ex);
						}
					}
				}.start();
			}
		});
		example.buttons.add(button);
	}
}
