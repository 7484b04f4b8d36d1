package de.evbelor.components;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

public class WindowUtils {

	/**
	 * Zentriert die Komponente ueber dem Fenster, ohne sichtbares Fenster auf dem Bildschirm.
	 */
	public static void centerComponent(Component component, Window window) {
		Rectangle area = (window != null && window.isShowing()) ? window.getBounds()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		component.setLocation(area.x + (area.width - component.getWidth()) / 2,
				area.y + (area.height - component.getHeight()) / 2);
	}
}
