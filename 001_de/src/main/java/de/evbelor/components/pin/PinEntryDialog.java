package de.evbelor.components.pin;

import de.evbelor.components.JButtonBar;
import de.evbelor.utils.localization.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Ein Dialog um eine PIN als numerische Tastatur einzugeben
 * 
 */
public class PinEntryDialog extends JDialog {

	/**
	 * Defaults shown until adoptLocalization runs. They are read in the constructor, so changes
	 * reach only dialogs built afterwards.
	 */
	public static String pinentry_dialog_pin    = "PIN";
	public static String pinentry_dialog_ok     = "OK";
	public static String pinentry_dialog_cancel = "Cancel";
	
	public static void adoptLocalization(Messages message) {
		pinentry_dialog_pin    = message.getString("pinentry.dialog.pin");
		pinentry_dialog_ok     = message.getString("pinentry.dialog.ok");
		pinentry_dialog_cancel = message.getString("pinentry.dialog.cancel");
	}	
	
	/**
	 * Initialisiert den Dialog
	 * @param owner Parent Frame
	 * @param description Die Beschreibung des Dialogs
	 */
	public PinEntryDialog(Frame owner, String description) {
		// Modal, so setVisible(true) in open blocks until OK or Cancel hides the dialog.
		super(owner,"PIN Entry", true); //$NON-NLS-1$
		int i;
		
		JPanel contents = new JPanel();
		contents.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		// The three columns get equal weight, so the keypad stretches evenly.
		c.weightx = 1.0/3.0;
		c.fill = GridBagConstraints.BOTH;
		
		c.gridx  = 0;
		contents.add(new JLabel(PinEntryDialog.pinentry_dialog_pin), c);
		c.gridx  = 1;
		// The field spans columns 1 and 2 so that the label and the field fill the same three
		// columns as the keypad.
		c.gridwidth = 2;
		pin = new JPasswordField();
		contents.add(pin, c);
		c.gridwidth = 1;

		for (i = 0; i < 10; i++) {
			// i % 3 gives the column: 1,2,3 / 4,5,6 / 7,8,9, and i = 9 puts digit 0 in column 0.
			c.gridx = i % 3;
			
			// Zahlen 1-9, danach 0
			final int digit = i < 9?(i + 1):0;
			JButton button = new JButton(new AbstractAction(Integer.toString(digit)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Digits are always appended at the end, whatever the caret position.
					pin.setText(new String(pin.getPassword()) + digit);
				}
			});
			button.setPreferredSize(new Dimension(80, 50));
			contents.add(button, c);
			button.setFocusPainted(false);			
		}
		
		// Backspace
		c.gridx = 2;
		contents.add(new JButton(new AbstractAction("<-") { //$NON-NLS-1$

			@Override
			public void actionPerformed(ActionEvent arg0) {							
				// Removes the character before the caret. At position 0 there is nothing to
				// delete. For example, "1234" with the caret at 2 becomes "134".
				int pos = pin.getCaretPosition();
				if (pos == 0) return;
				
				String p = new String(pin.getPassword());
				String n = p.substring(0, pos - 1);
				n += p.substring(pos);
				
				pin.setText(n);				
			}
		}), c);

		/* OK und Cancel Buttons */
		AbstractAction action_ok = new AbstractAction(PinEntryDialog.pinentry_dialog_ok) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Only OK sets a PIN. Cancel, or closing the window, leaves result null.
				result = new String(pin.getPassword());
				setVisible(false);				
			}
		};
		
		AbstractAction action_cancel = new AbstractAction(PinEntryDialog.pinentry_dialog_cancel) {			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				result = null;
				setVisible(false);
			}
		};

		JButton ok = new JButton(action_ok);
		JButtonBar buttons = new JButtonBar(80);
		buttons.setRightButtons(ok, action_cancel);
		// Makes Enter in the field act as OK.
		getRootPane().setDefaultButton(ok);

	    Container cp = this.getContentPane();
	    cp.setLayout(new BorderLayout());
	    JLabel descriptionLabel = new JLabel(description);
	    descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(Font.BOLD));
	    cp.add(descriptionLabel, BorderLayout.NORTH);
	    cp.add(contents, BorderLayout.CENTER);
	    cp.add(buttons, BorderLayout.SOUTH);
	    
	    pack();
	}
	
	/**
	 * Liefert die eingegebene PIN
	 * @return Die eingegebene PIN, oder null wenn der Dialog
	 * abgebrochen wurde.
	 */
	public String getResult() { return result; }
	
	/**
	 * Zeigt den Dialog an und wartet bis der Benutzer ihn schließt
	 * @param c Komponente, über der der Dialog angezeigt wird
	 * @param description Die Beschreibung des Dialogs
	 * @return Die PIN oder null wenn der Vorgang abgebrochen wurde
	 */
	public static String open(Component c, String description) {
		// getFrameForComponent falls back to the shared root frame when c has no frame.
		PinEntryDialog dlg = new PinEntryDialog(JOptionPane.getFrameForComponent(c), description);
		dlg.setLocationRelativeTo(c);
		dlg.setVisible(true);
		// Read once the modal setVisible returns.
		return dlg.result;
	}
	
	/** PIN */
	private String result;

	/** Passwortfeld */
	private JPasswordField pin;

}
