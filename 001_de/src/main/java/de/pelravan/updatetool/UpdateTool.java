/*
 * Builds the main window: a vertical split with a help page on top and the update tool panel
 * below. main loads the message bundle into the static messages field first, because the
 * constructor's title and the panels' labels read from it, and then creates and shows the frame on
 * the event dispatch thread.
 */
package de.pelravan.updatetool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;

public class UpdateTool extends JFrame {
	/**
	 * Set only in main; constructing the frame before that leaves it null, and the super call
	 * throws a NullPointerException.
	 */
	public static ResourceBundle messages;

	public UpdateTool() {
		super(messages.getString("UpdateTool.title"));
		
		try {
			setIconImage(ImageIO.read(getClass().getResource("favicon.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		JPanel help = new JPanel();
		help.setBorder(BorderFactory.createTitledBorder("Help"));

		JTextPane text = new JTextPane();
		try {
			// A German default locale selects help_de.html; every other language gets help.html.
			if(Locale.getDefault().getISO3Language().equals(Locale.GERMAN.getISO3Language())) {
				text.setPage(this.getClass().getResource("help/help_de.html"));
			} else {
				text.setPage(this.getClass().getResource("help/help.html"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		help.setLayout(new BorderLayout());
		help.add(new JScrollPane(text), BorderLayout.CENTER);

		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitter.setOneTouchExpandable(true);
		splitter.setLeftComponent(help);
		splitter.setRightComponent(new UpdateToolPanel());
		c.add(splitter, BorderLayout.CENTER);
		setSize(800,700);

		// Called after setSize so the help pane gets about 350 of the 700 pixels of height.
		splitter.setDividerLocation(350);
	}

	public static void main(String[] args) {
		messages = ResourceBundle.getBundle("de.pelravan.updatetool.language.messages");
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new UpdateTool().setVisible(true);
			}
		});
	}
}
