package de.evbelor.components;

import de.evbelor.net.bmx.eibaddress2.EIBAddress2;

import javax.swing.JTextField;

/**
 * A text field for a group address: isValid() tells whether its text is a valid group address
 * (2 or 3 levels).
 */
public class MyTextField extends JTextField
{
	public MyTextField(int columns)
	{
		super(columns);
	}

	public boolean isValid()
	{
		// Swing asks this already while the field is built, before it has a document.
		if (getDocument() == null)
			return super.isValid();
		return EIBAddress2.isValid(getText());
	}
}
