package de.pelravan.updatetool;

import de.pelravan.matrix.Utils;
import de.pelravan.updatetool.discovery.Device;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Form for choosing a .bin firmware file, checking it against the selected device and running the
 * update. It also shows status text and upload progress. The submit button is enabled only after
 * checkFile has accepted the file.
 */
public class UpdatePanel extends JPanel {
	private UpdateController controller;
	private Device device;
	
	private JTextField inputPath;
	private JTextField inputType;
	private JTextField inputVersion;	
	private JTextArea outputStatus;
	private JProgressBar progress;
	private JButton choosePath;
	private JButton btnSubmit;
	
	public UpdatePanel(UpdateController controller) {
		this.controller = controller;
		
		// Titel
		setBorder(BorderFactory.createTitledBorder(UpdateTool.messages.getString("UpdatePanel.title")));
		
		// Sub-Panels
		JPanel panel = new JPanel();
		// One GridBagConstraints object is reused for every cell. Each field change carries over
		// to all later add calls, so the order of assignments below sets the layout.
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 10;
		c.insets.bottom = 0;
		c.insets.left = 10;
		c.insets.right = 10;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// Pfad / Datei
		c.gridy = 0;
		c.weightx = 0.2;
		panel.add(new JLabel(UpdateTool.messages.getString("UpdatePanel.file")), c);
		c.weightx = 0.8;
		// No right inset, so the text field sits directly against the "..." button.
		c.insets.right = 0;
		inputPath = new JTextField();
		panel.add(inputPath, c);
		c.weightx = 0;
		c.insets.left = 0;
		c.insets.right = 10;
		choosePath = new JButton("...");
		// Gives the button the text field's height so the two line up in the row.
		choosePath.setPreferredSize(new Dimension(choosePath.getPreferredSize().width, inputPath.getPreferredSize().height));
		choosePath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Datei-Auswahl Dialog öffnen
				chooseFile();
			}
		});
		panel.add(choosePath, c);
		
		// Typ
		c.gridy++;
		c.weightx = 0.2;
		c.insets.left = 10;
		panel.add(new JLabel(UpdateTool.messages.getString("UpdatePanel.type")), c);
		c.weightx = 0.8;
		// Spans the field and button columns so the field is as wide as the path field plus
		// button.
		c.gridwidth = 2;
		inputType = new JTextField();
		inputType.setEditable(false);
		panel.add(inputType, c);
		
		// Version
		c.gridy++;
		c.weightx = 0.2;
		// Resets the span of 2 left over from the Type row so the label takes only one column.
		c.gridwidth = 1;
		panel.add(new JLabel(UpdateTool.messages.getString("UpdatePanel.version")), c);
		c.weightx = 0.8;
		c.gridwidth = 2;
		inputVersion = new JTextField();
		inputVersion.setEditable(false);
		panel.add(inputVersion, c);
		
		// Start
		c.gridy++;
		// Spans all three columns. This width stays in effect for the status label, text area and
		// progress bar below.
		c.gridwidth = 3;
		c.insets.bottom = 7;
		btnSubmit = new JButton(UpdateTool.messages.getString("UpdatePanel.btn_start"));
		btnSubmit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Update starten
				startUpdate();
			}
		});
		panel.add(btnSubmit, c);
		
		// Status
		c.gridy++;
		c.weightx = 0.2;
		c.insets.bottom = 0;
		panel.add(new JLabel(UpdateTool.messages.getString("UpdatePanel.status")), c);
		c.gridy++;
		// Only the status area gets vertical weight, so it takes all extra height when the panel
		// grows.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets.top = 3;
		c.insets.bottom = 2;
		outputStatus = new JTextArea();
		outputStatus.setEditable(false);
		panel.add(new JScrollPane(outputStatus), c);
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.top = 0;
		progress = new JProgressBar();
		progress.setStringPainted(true);
		panel.add(progress, c);
		
		// Dieses Panel
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		
		// These callbacks can arrive from the worker thread started in startUpdate, so progress
		// and status changes are posted to the event thread.
		controller.addUpdateListener(new UpdateListenerAdapter() {
			public void updateUploadStarted(final long max) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						progress.setMaximum((int) max);
					}
				});
			};
			public void updateUploadProgress(final long count, long total) {
				System.out.println("uploaded "+count+"/"+total);
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						progress.setValue((int) count);
					}
				});
			};
			public void updateUploadFinished() {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.upload_finished"));
			};
			public void updateConnecting() {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.connecting"));
			};
			public void updateTransferring() {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.uploading"));
			};
			public void updateRebooting() {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.installing"));
			};
			public void updateError(String error) {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.error")+error);

				// Eingaben wieder einschalten
				inputPath.setEnabled(true);
				btnSubmit.setEnabled(true);
				choosePath.setEnabled(true);
			};
		});
	}
	
	/**
	 * Hängt eine Statusnachricht dem Log an
	 * 
	 * @param message Statusnachricht
	 */
	private void appendStatusMessage(final String message) {
		// Can be called from any thread. invokeLater runs tasks in order, so messages appear in
		// the order they were sent.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				outputStatus.append(message+"\n");
			}
		});
	}
	/**
	 * Öffnet ein Dialog um die Datei auszuwählen und überprüft sie anschließend
	 */
	private void chooseFile() {
		// Startverzeichnis, wenn im Textfeld schon ein Wert steht verwenden wir 
		// diesen, ansonsten das Standardverzeichnis des Dialogs
		File f = new File(inputPath.getText());
		JFileChooser fc = new JFileChooser(f);
		fc.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return UpdateTool.messages.getString("UpdatePanel.file_description");
			}
			@Override
			public boolean accept(File file) {
				// Directories must pass so the user can navigate. The suffix check is
				// case-sensitive.
				return file.isDirectory() || file.getName().endsWith(".bin");
			}
		});
		int result = fc.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			String path = fc.getSelectedFile().getAbsolutePath();
			inputPath.setText(path);
			checkFile(path);
		}
	}
 
	/**
	 * Überprüft eine Firmwaredatei auf Mißbrauch EP21/EP31 Sernr + FW, sowie Prüfsumme
	 * @param path Pfad zur Firmwaredatei
	 */
	private void checkFile(String path) {
		// Standardmäßig deaktiviert, sieht Anwender es erst mal sobald
		// die Datei überprüft wurde :)
		btnSubmit.setEnabled(false);
		
		// Felder leeren
		inputType.setText("");
		inputVersion.setText("");
		outputStatus.setText("");
		
		// leerer Pfad
		if(path.length() == 0) {
			appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.select_firmware"));
			btnSubmit.setEnabled(false);
			return;
		}
		
		// Prüfsumme überprüfen
		switch (controller.compareMD5Checksum(path)) {
			// Codes 2, 3 and 5 let the user continue anyway (Yes goes on to the type check) or
			// abort (No). Code 4 always aborts. Any aborted check leaves the submit button
			// disabled.
			case 2 : // Prüfsumme stimmt nicht überein
											if(JOptionPane.showConfirmDialog(this, UpdateTool.messages.getString("UpdatePanel.md5.chksum_error"), UpdateTool.messages.getString("UpdatePanel.title"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
												break;
											else
												return;
	
			case 3 : // Prüfsummendatei nicht gefunden
											if(JOptionPane.showConfirmDialog(this, UpdateTool.messages.getString("UpdatePanel.md5.chksum_file_not_found"), UpdateTool.messages.getString("UpdatePanel.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
												break;
											else
												return;
												
												

			case 4 : // Firmwaredatei nicht gefunden
											JOptionPane.showMessageDialog(this, UpdateTool.messages.getString("UpdatePanel.md5.fw_file_not_found"), UpdateTool.messages.getString("UpdatePanel.title"), JOptionPane.ERROR_MESSAGE);
											return;
			
			case 5 : // Prüfsumme konnte nicht erzeugt werden
											if(JOptionPane.showConfirmDialog(this, UpdateTool.messages.getString("UpdatePanel.md5.chksum_unable_to_generate"), UpdateTool.messages.getString("UpdatePanel.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) 
												break; 
											else 
												return;
												
			// After the success dialog this falls into default and continues. Codes not listed
			// here continue without a dialog.
			case 1 : // Prüfsumme gültig
											JOptionPane.showMessageDialog(this, UpdateTool.messages.getString("UpdatePanel.md5.success"), UpdateTool.messages.getString("UpdatePanel.title"), JOptionPane.INFORMATION_MESSAGE);
			default: break;
		}
		
		// FW Datei überprüfen
		String result = controller.getTypeAndVersion(path);
		
		//Schauen ob der Inhalt gültig ist
		if(result == null) {
			appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.invalid_file"));
			return;
		}

		//Type / Version auslesen
		Matcher matcher = Pattern.compile("type=\"(.*?)\".*?version=\"(.*?)\"", Pattern.DOTALL | Pattern.MULTILINE).matcher(result);
		if(!matcher.matches()) {
			appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.invalid_firmware"));
			return;
		}
		
		//Variablen für die Auswertung holen
		String type = matcher.group(1);
		String version = matcher.group(2);
		
		//Typ und Version in die Formularfelder eintragen
		inputType.setText(type);
		inputVersion.setText(version);

		// Reads the serial from the device's last datagram, so a device must be set before a file
		// is checked.
		int serial = device.getLastDatagram().getBody().getPropertyInteger("bSernr");
		// B and T are literal prefix characters and the zeros pad to ten digits: 1234 becomes
		// "BT0000001234".
		final String serialNumber = new DecimalFormat("BT0000000000").format(serial);

		//Typ der Firmware gegen die Seriennummer des Gerätes prüfen
		if(Utils.isEvbeLorSernr(serialNumber)) {
			if(!"ep2".equals(type)) {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.no_ep2_firmware"));
				return;
			}
		}
		if(Utils.isIpcSernr(serialNumber)) {
			if(!"ipc".equals(type)) {
				appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.no_ipc_firmware"));
				return;
			}
		}
		
		// Überprüfung der Firmware erfolgreich :D
		btnSubmit.setEnabled(true);
		appendStatusMessage(UpdateTool.messages.getString("UpdatePanel.status.ready"));
	}
	
	/**
	 * Update des Gerätes starten
	 */
	private void startUpdate() {
		// Status zurücksetzen
		outputStatus.setText("");
		// Alles deaktivieren
		inputPath.setEnabled(false);
		choosePath.setEnabled(false);
		btnSubmit.setEnabled(false);
		// controller.startUpdate blocks, so it runs off the event thread. Its result is handed
		// back to the event thread for the dialog.
		new Thread() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void run() {
				final int result = controller.startUpdate(device, inputPath.getText());
				EventQueue.invokeLater(new Runnable() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void run() {
						updateFinished(result);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Wird aufgerufen wenn der Update-Thread beendet wurde.
	 * Zeigt MsgBox mit Ergebnis des Updates an
	 * 
	 * @param result Ergebnis des Updates
	 */
	private void updateFinished(int result) {
		// Any result code other than 1, 2 or 3 keeps this text and the information icon.
		String text = "Unknown error";
		int icon = JOptionPane.INFORMATION_MESSAGE;
		
		switch (result) {
			case 3: // Datei nicht gefunden
									text = UpdateTool.messages.getString("UpdatePanel.message.file_not_found");
									text = text.replace("%path%", inputPath.getText());
									icon = JOptionPane.ERROR_MESSAGE;
									break;
									
			case 2: // falsche Zeichenkette vom Gerät
									// The wrong-string message tells the user the SSH port taken
									// from the device's last datagram.
									short sshPort = device.getLastDatagram().getBody().getPropertyShort("bPortSsh");
									text = UpdateTool.messages.getString("UpdatePanel.message.wrong_string");
									text = text.replace("%ssh_port%", Integer.toString(sshPort));
									icon = JOptionPane.ERROR_MESSAGE;
									break;
			
			case 1: // Update erfolgreich
									text = UpdateTool.messages.getString("UpdatePanel.message.success");
									icon = JOptionPane.INFORMATION_MESSAGE;
									break;
		}
		
		JOptionPane.showMessageDialog(UpdatePanel.this, text, UpdateTool.messages.getString("UpdatePanel.title"), icon);
		
	}

	/**
	 * Weißt das Panel an, ein neues Gerät zu verwenden / oder keines mehr
	 * 
	 * @param device das Gerät, was "aktiv" ist
	 */
	public void setDevice(Device device) {
			// Device hat sich nicht geändert und ist aktiv -> Panel muss nicht neu gezeichnet werden
			if(device != null && this.device != null && this.device.equals(device) && device.isActive()) {
				return;
			}

			// zu verwendendes Gerät merken
			this.device = device;
			
			// Formular "aktiv" wenn Gerät selektiert
			boolean status = device != null && device.isActive();
			
			choosePath.setEnabled(status);
			inputPath.setEnabled(status);
			btnSubmit.setEnabled(status);
			
			progress.setValue(0);
			
			// FW Datei überprüfen, da es kann sein, dass ich ein neues Device gewählt habe; nur
			// für ein aktives Gerät, denn die Prüfung gibt Start frei.
			if(status) checkFile(inputPath.getText());
	}
}
