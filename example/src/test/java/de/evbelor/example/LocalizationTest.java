/*
 * Checks that adoptLocalization with the German bundle changes the dialogs' static texts, and that
 * a PinEntryDialog built afterwards shows them. The label and button texts are collected by
 * walking the dialog's component tree on the event thread.
 */
package de.evbelor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbelor.components.about.AboutBox;
import de.evbelor.components.addressfield.JEsfPane;
import de.evbelor.components.pin.PinEntryDialog;
import de.evbelor.components.ssh.SftpUnlockDialog;
import de.evbelor.utils.localization.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Job 25: adoptLocalization with the example's bundle: the dialogs show its texts. */
class LocalizationTest {

	/**
	 * Depth-first: a component that is a label or button and also a container adds its own text
	 * before its children's, and a null text is added as null.
	 */
	static void texts(Component c, List<String> into) {
		if (c instanceof JLabel) into.add(((JLabel) c).getText());
		if (c instanceof AbstractButton) into.add(((AbstractButton) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) texts(child, into);
	}

	@Test
	void dialogsBuiltAfterwardsShowTheBundlesTexts() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("de.evbelor.example.library", Locale.GERMAN);
		Messages messages = new Messages(bundle);
		// each reads all its keys: a missing one throws
		AboutBox.adoptLocalization(messages);
		PinEntryDialog.adoptLocalization(messages);
		SftpUnlockDialog.adoptLocalization(messages);
		JEsfPane.adoptLocalization(messages);
		assertEquals("Seriennummer", AboutBox.LABEL_SERIALNR);
		assertEquals("Eintrag hinzufügen", JEsfPane.STRING_ADD_DATA);
		final List<String> shown = new ArrayList<String>();
		// invokeAndWait returns only after the dialog is built, walked and disposed on the event
		// thread, so shown is complete before the asserts.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				PinEntryDialog dlg = new PinEntryDialog(null, "PIN eingeben");
				texts(dlg, shown);
				dlg.dispose();
			}
		});
		assertTrue(shown.contains(bundle.getString("pinentry.dialog.pin")), shown.toString());
		// Cancel and OK are compared with literals, not with bundle keys.
		assertTrue(shown.contains("Abbrechen"), shown.toString());
		assertTrue(shown.contains("OK"), shown.toString());
	}
}
