package de.evbelor.components;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of dialog buttons at the right edge, e.g. OK and Cancel.
 */
public class JButtonBar extends JPanel {

	/** Least width of every button, 0 for their own width. */
	private int buttonWidth;

	public JButtonBar() {
		this(0);
	}

	/**
	 * @param buttonWidth least width of every button in the bar
	 */
	public JButtonBar(int buttonWidth) {
		super(new FlowLayout(FlowLayout.RIGHT));
		this.buttonWidth = buttonWidth;
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/** Puts one button per action at the right, in the given order. */
	public void setRightButtons(Action... actions) {
		removeAll();
		for (Action action : actions) {
			addButton(new JButton(action));
		}
		revalidate();
	}

	/** Puts the given button first, then one button per action. */
	public void setRightButtons(JButton button, Action... actions) {
		removeAll();
		addButton(button);
		for (Action action : actions) {
			addButton(new JButton(action));
		}
		revalidate();
	}

	private void addButton(JButton button) {
		Dimension size = button.getPreferredSize();
		if (size.width < buttonWidth) {
			button.setPreferredSize(new Dimension(buttonWidth, size.height));
		}
		add(button);
	}
}
