package de.evbelor.components.addressfield;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.evbelor.components.MyTextField;
import de.evbelor.components.addressfield.esfdata.ESFData;
import de.evbelor.components.addressfield.esfdata.ESFElement;
import de.evbelor.components.addressfield.esfdata.ESFFactory;
import de.evbelor.components.addressfield.esfdata.ESFTreeTable;
import de.evbelor.components.addressfield.esfdata.MainGroup;
import de.evbelor.components.addressfield.esfdata.MiddleGroup;
import de.evbelor.components.esfmerge.ESFMergePanel;
import de.evbelor.net.bmx.eibaddress2.EIBAddress2;
import de.evbelor.net.bmx.eibaddress2.EIBAddressFormat;
import de.evbelor.net.sftp.SftpContainer;
import de.evbelor.net.sftp.SftpContainerListener;
import de.evbelor.utils.localization.Messages;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This component shows a esf tree table that is parsed from esf data
 * 
 * 
 * 
 */

public class JEsfPane extends JComponent {

	public static String STRING_MAINGROUP = "Maingroup";
	public static String STRING_MIDDLEGROUP = "Middlegroup";
	public static String STRING_SUBGROUP = "Subgroup";
	public static String STRING_ADDRESS = "Groupaddress";
	public static String STRING_EISTYPE = "EIS-Type";

	public static String STRING_ADDRESS_INVALID = "The address is invalid.";
	public static String STRING_COLLAPSE_TREE = "Collapse Tree";
	public static String STRING_EXPAND_TREE = "Expand Tree";
	public static String STRING_EXPAND_NODE = "Expand Node";
	public static String STRING_UNLOCK = "Unlock";
	public static String STRING_ADD_DATA = "Add Data";
	public static String STRING_EDIT_DATA = "Edit Data";
	public static String STRING_DELETE_DATA = "Delete Data";
	public static String STRING_DELETE_DATA_CONFIRM = "Really delete this entry?";
	public static String STRING_BACKUP_FILE = "Backup ESFx File";
	public static String STRING_UPLOAD_FILE = "Upload ESF File";
	public static String STRING_MERGE_FILE = "Merge ESF File";
	public static String STRING_SAVE_FILE = "Save ESF Data";
	public static String STRING_SAVE_AND_CLOSE = "Save & Close";
	public static String STRING_ADDRESS_EXISTS = "This address already exists.";
	public static String STRING_CHANGE_MAINGROUP = "Change the name of the main group from";
	public static String STRING_CHANGE_MIDDLEGROUP = "Change the name of the middle group from";
	public static String STRING_GENERATING_FAILED = "Unable to generate new esf file.";
	public static String STRING_DOWNLOAD_FAILED_CLIENT = "Unable to write to that file.";
	public static String STRING_DOWNLOAD_FAILED_SERVER = "Unable to download file from evbeLor.";
	public static String STRING_UPLOAD_FAILED_CLIENT = "Unable to read from that file.";
	public static String STRING_UPLOAD_FAILED_SERVER = "Unable to upload file to evbeLor.";
	public static String STRING_BUTTON_OK = "OK";
	public static String STRING_BUTTON_CANCEL = "Cancel";

	public static void adoptLocalization(final Messages messages) {
		STRING_MAINGROUP = messages.getString("esf.dialog.maingroup");
		STRING_MIDDLEGROUP = messages.getString("esf.dialog.middlegroup");
		STRING_SUBGROUP = messages.getString("esf.dialog.subgroup");
		STRING_ADDRESS = messages.getString("esf.dialog.address");
		STRING_EISTYPE = messages.getString("esf.dialog.eistype");
		STRING_COLLAPSE_TREE = messages
				.getString("esf.dialog.collapse_tree");
		STRING_EXPAND_TREE = messages.getString("esf.dialog.expand_tree");
		STRING_EXPAND_NODE = messages.getString("esf.dialog.expand_node");
		STRING_UNLOCK = messages.getString("esf.dialog.unlock");
		STRING_ADD_DATA = messages.getString("esf.dialog.add_data");
		STRING_EDIT_DATA = messages.getString("esf.dialog.edit_data");
		STRING_DELETE_DATA = messages.getString("esf.dialog.delete_data");
		STRING_DELETE_DATA_CONFIRM = messages
				.getString("esf.dialog.delete_data.confirm");
		STRING_BACKUP_FILE = messages.getString("esf.dialog.backup_file");
		STRING_UPLOAD_FILE = messages.getString("esf.dialog.upload_file");
		STRING_MERGE_FILE = messages.getString("esf.dialog.merge_file");
		STRING_SAVE_FILE = messages.getString("esf.dialog.save_file");
		STRING_SAVE_AND_CLOSE = messages.getString("esf.dialog.save_and_close");
		STRING_ADDRESS_INVALID = messages
				.getString("esf.dialog.address_invalid");
		STRING_ADDRESS_EXISTS = messages.getString("esf.dialog.address_exists");
		STRING_CHANGE_MAINGROUP = messages
				.getString("esf.dialog.change.maingroup");
		STRING_CHANGE_MIDDLEGROUP = messages
				.getString("esf.dialog.change.middlegroup");
		STRING_GENERATING_FAILED = messages
				.getString("esf.dialog.generation_failed");
		STRING_DOWNLOAD_FAILED_CLIENT = messages
				.getString("esf.dialog.download.failed_client");
		STRING_DOWNLOAD_FAILED_SERVER = messages
				.getString("esf.dialog.download.failed_server");
		STRING_UPLOAD_FAILED_CLIENT = messages
				.getString("esf.dialog.upload.failed_client");
		STRING_UPLOAD_FAILED_SERVER = messages
				.getString("esf.dialog.upload.failed_server");
		STRING_BUTTON_OK = messages.getString("esf.dialog.ok");
		STRING_BUTTON_CANCEL = messages.getString("esf.dialog.cancel");
	}

	private final static int TABLE_COLUMNS_MAINGROUP = 0;
	private final static int TABLE_COLUMNS_MIDDLEGROUP = 1;
	private final static int TABLE_COLUMNS_SUBGROUP = 2;
	private final static int TABLE_COLUMNS_ADDRESS = 3;
	private final static int TABLE_COLUMNS_DATATYPE = 4;

	private SftpContainer sftpContainer;
	private SftpContainerListener sftpContainerListener;
	private ESFData esfData;
	private ESFTreeTable treeTable;
	private Box controls;

	private AbstractAction collapseTree;
	private AbstractAction expandTree;
	private AbstractAction expandNode;
	private AbstractAction addEsfData;
	private AbstractAction editEsfData;
	private AbstractAction deleteEsfData;
	private AbstractAction backupEsfFile;
	private AbstractAction uploadEsfFile;
	private AbstractAction mergeEsfFile;

	/**
	 * Delegates with writable set to true, so all nine buttons are built; the action labels come
	 * from the static STRING_ fields, so adoptLocalization has to run before any pane is
	 * constructed or the buttons keep the English defaults.
	 */
	public JEsfPane(ESFData esfData) {
		this(esfData, true);
	}
	
	/**
	 * With writable false only the collapse, expand-tree and expand-node buttons are added; the
	 * editing and file actions are still created and kept in step by checkActionState but have no
	 * button. The listener built here is only attached once setSftpContainer receives a container.
	 */
	public JEsfPane(ESFData esfData, boolean writable) {
		this.esfData = esfData;

		sftpContainerListener = new SftpContainerListener() {
			@Override
			public void sftpConnectionReady() {
				checkActionState();
			}

			@Override
			public void sftpConnectionUnready() {
				checkActionState();
			}
		};

		buildComponent(writable);
	}

	/**
	 * Set the SftpContainer to be used to access evbeLor or unset it.
	 * 
	 * @param sftpContainer
	 *            {@link SftpContainer} to be used to access evbeLor or
	 *            <code>null</code>.
	 */
	public void setSftpContainer(SftpContainer sftpContainer) {
		// Detaching from the old container first means a pane that is moved between containers
		// reacts to connection changes of the current one only.
		if (this.sftpContainer != null) {
			this.sftpContainer
					.removeSftpContainerListener(sftpContainerListener);
		}

		this.sftpContainer = sftpContainer;

		if (this.sftpContainer != null) {
			this.sftpContainer.addSftpContainerListener(sftpContainerListener);
		}

		// Without a container the whole button column is hidden, and checkActionState disables
		// every action that needs the connection, so saveEsfData and backupEsfData are never
		// reached while sftpContainer is null.
		controls.setVisible(this.sftpContainer != null);
		revalidate();

		checkActionState();
	}

	private void buildComponent(boolean writable) {
		setLayout(new BorderLayout());

		// Single-interval selection lets the user pick a run of adjacent rows; each selection
		// change re-runs checkActionState so the buttons follow the current selection.
		treeTable = new ESFTreeTable(esfData);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		treeTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						checkActionState();
					}
				});

		add(new JScrollPane(treeTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

		// Only the first-level children of the root are collapsed; the root stays open, so the
		// tree shrinks to its list of main groups and deeper nodes are hidden along with their
		// parents.
		collapseTree = new AbstractAction(STRING_COLLAPSE_TREE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreeModel model = treeTable.getTree().getModel();
				Object root = model.getRoot();

				for (int i = 0; i < model.getChildCount(root); i++) {
					treeTable
							.getTree()
							.collapsePath(
									new TreePath(new Object[] { root,
											model.getChild(root, i) }));
				}
			}
		};

		expandTree = new AbstractAction(STRING_EXPAND_TREE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				treeTable.expandPath(new TreePath(treeTable.getTree().getModel()
						.getRoot()));
			}
		};

		// Only enabled while a single group node (anything that is not an ESFElement) is selected,
		// so getSelectionPath is not null when this runs.
		expandNode = new AbstractAction(STRING_EXPAND_NODE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				treeTable.expandPath(treeTable.getTree().getSelectionPath());
			}
		};

		addEsfData = new AbstractAction(STRING_ADD_DATA) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The anonymous subclass rejects a new entry whose address is already in esfData,
				// storing the message that the OK handler then shows.
				AddressProperties ap = new AddressProperties(
						JOptionPane.getFrameForComponent(JEsfPane.this)) {

					String message;

					@Override
					public boolean validateContent() {

						// The text has already passed inputAddress.isValid in the OK handler
						// before validateContent is called, so it is converted straight to the
						// integer form used by addressExists.
						int address = EIBAddress2.getValidAddress(inputAddress
								.getText());
						if (esfData.addressExists(address)) {
							message = STRING_ADDRESS_EXISTS;
							return false;
						}
						return true;
					}

					@Override
					public String getMessage() {
						return message;
					}
				};
				// openNew blocks until the modal dialog is hidden; only an OK result adds the
				// element and writes the whole data set back, so Cancel leaves both esfData and
				// the remote file untouched.
				if (ap.openNew(treeTable.getSelectedObject()) == AddressProperties.OK) {
					esfData.addElement(ap.getESFElement(), true);
					saveEsfData(ESFFactory.getEsfxData(esfData));
				}
			}
		};

		editEsfData = new AbstractAction(STRING_EDIT_DATA) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Editing never changes the address, because open disables the address fields, so
				// no duplicate check is needed and validateContent always passes.
				AddressProperties ap = new AddressProperties(
						JOptionPane.getFrameForComponent(JEsfPane.this)) {

					String message;

					@Override
					public boolean validateContent() {
						return true;
					}

					@Override
					public String getMessage() {
						return message;
					}
				};
				ESFElement element = treeTable.getSelectedObject();
				// The dialog mutates the selected element in place; fireElementChanged lets the
				// table repaint that row before the regenerated data is saved.
				if (ap.open(element) == AddressProperties.OK) {
					esfData.fireElementChanged(element);
					saveEsfData(ESFFactory.getEsfxData(esfData));
				}
			}
		};

		deleteEsfData = new AbstractAction(STRING_DELETE_DATA) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With several rows selected, every selected path whose last node is an ESFElement
				// is removed and group nodes are skipped; the file is written once after the loop,
				// not once per entry.
				if (treeTable.getSelectedRowCount() > 1) {
					if (JOptionPane.showConfirmDialog(JEsfPane.this,
							STRING_DELETE_DATA_CONFIRM, UIManager
									.getString("OptionPane.titleText"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						TreePath[] selections = treeTable.getTree()
								.getSelectionPaths();
						for (int i = 0; i < selections.length; i++) {
							if (selections[i].getLastPathComponent() instanceof ESFElement)
								esfData.removeElement((ESFElement) selections[i]
										.getLastPathComponent());
						}
						saveEsfData(ESFFactory.getEsfxData(esfData));
					}
				} else {
					// A single selected group node yields null here, so nothing is asked and
					// nothing is deleted.
					ESFElement element = treeTable
							.getSelectedObject();
					if (element != null
							&& JOptionPane.showConfirmDialog(JEsfPane.this,
									STRING_DELETE_DATA_CONFIRM, UIManager
											.getString("OptionPane.titleText"),
									JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						esfData.removeElement(element);
						saveEsfData(ESFFactory.getEsfxData(esfData));
					}
				}
			}
		};

		backupEsfFile = new AbstractAction(STRING_BACKUP_FILE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				backupEsfData();
			}
		};

		uploadEsfFile = new AbstractAction(STRING_UPLOAD_FILE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				uploadEsfData();
			}
		};

		mergeEsfFile = new AbstractAction(STRING_MERGE_FILE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				mergeEsfData();
			}
		};

		controls = Box.createVerticalBox();
		add(controls, BorderLayout.EAST);

		JButton but;

		but = new JButton(collapseTree);
		but.setAlignmentX(JButton.LEFT_ALIGNMENT);
		// Width is capped at 400 and height fixed to the preferred height, so the vertical Box
		// stretches every button to one common width instead of letting each keep its own.
		but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
		controls.add(but);

		but = new JButton(expandTree);
		but.setAlignmentX(JButton.LEFT_ALIGNMENT);
		but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
		controls.add(but);

		but = new JButton(expandNode);
		but.setAlignmentX(JButton.LEFT_ALIGNMENT);
		but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
		controls.add(but);

		if (writable) {
			controls.add(Box.createVerticalStrut(20));

			but = new JButton(addEsfData);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);

			but = new JButton(editEsfData);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);

			but = new JButton(deleteEsfData);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);

			controls.add(Box.createVerticalStrut(20));

			but = new JButton(backupEsfFile);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);

			but = new JButton(uploadEsfFile);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);

			but = new JButton(mergeEsfFile);
			but.setAlignmentX(JButton.LEFT_ALIGNMENT);
			but.setMaximumSize(new Dimension(400, but.getPreferredSize().height));
			controls.add(but);
		}

		// Runs once with no container set, so every connection-dependent action starts disabled.
		checkActionState();

		// Opens the root after building so the first level of groups is visible at once.
		treeTable.expandPath(new TreePath(treeTable.getTree().getModel()
				.getRoot()));
	}

	public ESFTreeTable getESFTreeTable() {
		return treeTable;
	}

	/**
	 * A null array from ESFFactory.getEsfxData means generation failed and nothing is written;
	 * otherwise the whole data set replaces the file at the fixed remote path, and only
	 * NoRouteToHostException is turned into an error dialog here.
	 */
	private void saveEsfData(byte[] b) {
		if (b != null) {
			try {
				sftpContainer.getFileInterface().writeToFile(
						"/home/bt1/htdocs/config/data.esfx", b);
			} catch (NoRouteToHostException e) {
				JOptionPane.showMessageDialog(this,
						STRING_UPLOAD_FAILED_SERVER, STRING_SAVE_FILE,
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(this, STRING_GENERATING_FAILED,
					STRING_SAVE_FILE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Copies the current remote file into a local file chosen by the user, streaming through the
	 * FileOutputStream that the finally block closes.
	 */
	private void backupEsfData() {

		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*.ESFx";
			}

			@Override
			public boolean accept(File f) {
				// The filter compares lower-cased names, so both .esfx and .ESFx files are listed
				// in the chooser.
				return f.isDirectory()
						|| f.getName().toLowerCase().endsWith(".esfx");
			}
		});
		int f = fc.showSaveDialog(this);
		if (f == JFileChooser.APPROVE_OPTION) {
			File esfxFile = fc.getSelectedFile();
			if (esfxFile != null) {
				// This check is case-sensitive: "house" becomes "house.esfx", and a name already
				// ending in upper-case ".ESFX" also gets ".esfx" appended.
				if (!esfxFile.getAbsolutePath().endsWith(".esfx")) {
					esfxFile = new File(esfxFile.getAbsolutePath() + ".esfx");
				}
				FileOutputStream fOS = null;
				try {
					fOS = new FileOutputStream(esfxFile);
					sftpContainer.getFileInterface().copy(
							"/home/bt1/htdocs/config/data.esfx", fOS);
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(this,
							STRING_DOWNLOAD_FAILED_CLIENT,
							STRING_BACKUP_FILE, JOptionPane.ERROR_MESSAGE);
				} catch (NoRouteToHostException e) {
					JOptionPane.showMessageDialog(this,
							STRING_DOWNLOAD_FAILED_SERVER, STRING_BACKUP_FILE,
							JOptionPane.ERROR_MESSAGE);
				} finally {
					try {
						fOS.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Loads a local .esf or .esfx file into the shared esfData model and, if parsing succeeds,
	 * writes the result to the remote file in esfx form.
	 */
	private void uploadEsfData() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "*.ESF / *.ESFx";
			}

			@Override
			public boolean accept(File f) {
				return f.isDirectory()
						|| f.getName().toLowerCase().endsWith(".esfx")
						|| f.getName().toLowerCase().endsWith(".esf");
			}
		});
		int f = fc.showOpenDialog(this);
		if (f == JFileChooser.APPROVE_OPTION) {
			File esfFile = fc.getSelectedFile();
			try {
				// The model is emptied before parsing, so the chosen file replaces the current
				// entries instead of being added to them.
				esfData.clear();
				// A return value of 0 from parseData is treated as success; any other value shows
				// the client-side read error and nothing is uploaded.
				if (ESFFactory.parseData(esfFile.toURI().toURL(), esfData) == 0) {
					System.out.println("saving esfx data");
					saveEsfData(ESFFactory.getEsfxData(esfData));
				} else {
					JOptionPane.showMessageDialog(this,
							STRING_UPLOAD_FAILED_CLIENT, STRING_UPLOAD_FILE,
							JOptionPane.ERROR_MESSAGE);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	private void mergeEsfData() {

		// The merge panel is given the same esfData instance, so changes made in it land directly
		// in the model this pane displays.
		final ESFMergePanel merge = new ESFMergePanel(esfData);

		// The dialog is modal, so setVisible(true) at the end blocks until the dialog is hidden.
		final JDialog dlg = new JDialog(
				JOptionPane.getFrameForComponent(JEsfPane.this),
				ESFMergePanel.STRING_TITLE, true);

		JButton but = new JButton(new AbstractAction(STRING_SAVE_AND_CLOSE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
				// Only the Save & Close button leads here; the remote file is rewritten only when
				// the merge panel reports a change.
				if (merge.hasBeenChanged()) {
					saveEsfData(ESFFactory.getEsfxData(esfData));
				}
			}
		});

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(but);

		dlg.getContentPane().setLayout(new BorderLayout());
		dlg.getContentPane().add(merge, BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		dlg.pack();

		dlg.setVisible(true);

	}

	private void checkActionState() {
		// Add, delete, edit, backup, upload and merge all need a ready connection. With several
		// rows selected, edit, backup and upload are disabled and expandNode keeps its last state.
		boolean sftpReady = sftpContainer != null && sftpContainer.isReady();
		mergeEsfFile.setEnabled(sftpReady);
		// Selection count is read from the tree, while deleteEsfData tests the table's selected
		// row count; both follow the same selection model set up in buildComponent.
		if (treeTable.getTree().getSelectionCount() > 1) {

			editEsfData.setEnabled(false);

			deleteEsfData.setEnabled(sftpReady);
			addEsfData.setEnabled(sftpReady);

			backupEsfFile.setEnabled(false);
			uploadEsfFile.setEnabled(false);
		} else {

			TreePath selection = treeTable.getTree().getSelectionPath();
			// Expanding is offered only for group nodes, since ESFElement leaves have nothing to
			// expand.
			expandNode.setEnabled(selection != null
					&& !(selection.getLastPathComponent() instanceof ESFElement));

			// Edit and delete need a selected row that maps to an ESFElement; a selected group row
			// gives a null selected object and keeps both disabled. Example: one leaf selected
			// with a ready connection enables both, the same leaf with no connection enables
			// neither.
			boolean enabled = treeTable.getSelectedRow() != -1
					&& treeTable.getSelectedObject() != null && sftpReady;

			editEsfData.setEnabled(enabled);
			deleteEsfData.setEnabled(enabled);

			addEsfData.setEnabled(sftpReady);

			backupEsfFile.setEnabled(sftpReady);
			uploadEsfFile.setEnabled(sftpReady);
		}
	}

	/**
	 * Modal dialog for one ESFElement; subclasses decide the extra check through validateContent
	 * and getMessage. Each call to openNew or open builds the contents anew and then blocks until
	 * OK or Cancel hides the dialog.
	 */
	abstract class AddressProperties extends JDialog {
		/**
		 * Returned by openNew and open; returnCode starts as CANCEL, so closing the window without
		 * pressing a button also reports CANCEL.
		 */
		static final int OK = 1;
		static final int CANCEL = 0;

		protected ESFElement element;
		protected JComboBox<MainGroup> inputMain;
		protected JTextField inputMainName;
		protected JComboBox<MiddleGroup> inputMiddle;
		protected JTextField inputMiddleName;
		protected JSpinner inputSub;
		protected JTextField inputSubName;
		protected MyTextField inputAddress;

		private int returnCode = CANCEL;

		public AddressProperties(Frame owner) {
			super(owner, true);
		}

		private void createContents() {
			Container content = getContentPane();
			// Three columns (label, selector, name field) and eleven rows where the even rows are
			// 2dlu spacers; row 3 stays empty in two-layer mode and row 10 holds the separator.
			content.setLayout(new FormLayout("50dlu, 80dlu:grow, 80dlu:grow",
					"pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));

			JLabel label;

			label = new JLabel(STRING_MAINGROUP);
			// The combo lists the main groups in array order, and refreshSub uses the selected
			// index as the main group number, so index i must be main group i.
			inputMain = new JComboBox<MainGroup>(esfData.mainGroup);
			inputMainName = new JTextField();

			inputMain.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					refreshMain();
				}
			});

			content.add(label, new CellConstraints(1, 1));
			content.add(inputMain, new CellConstraints(2, 1));
			content.add(inputMainName, new CellConstraints(3, 1));

			// The middle-group row exists only in three-layer format; inputMiddle and
			// inputMiddleName stay null otherwise, which is why every later use is guarded by
			// is3Layer.
			if (EIBAddressFormat.is3Layer()) {
				label = new JLabel(STRING_MIDDLEGROUP);
				// Filled from the first main group only as a start; refreshMain reloads it from
				// whichever main group is selected.
				inputMiddle = new JComboBox<MiddleGroup>(
						esfData.mainGroup[0].middleGroup);
				inputMiddleName = new JTextField();
				inputMiddle.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						refreshMiddle();
					}
				});
				content.add(label, new CellConstraints(1, 3));
				content.add(inputMiddle, new CellConstraints(2, 3));
				content.add(inputMiddleName, new CellConstraints(3, 3));
			}

			label = new JLabel(STRING_SUBGROUP);
			// Starts at 1 with range 0..255 in three-layer format and 0..2047 in two-layer format;
			// any change recomputes the address text and shown title through refreshSub.
			inputSub = new JSpinner(
					new SpinnerNumberModel(1, 0, EIBAddressFormat.is3Layer() ? 255 : 2047, 1));
			inputSubName = new JTextField();
			inputSub.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshSub();
				}
			});
			content.add(label, new CellConstraints(1, 5));
			content.add(inputSub, new CellConstraints(2, 5));
			content.add(inputSubName, new CellConstraints(3, 5));

			label = new JLabel(STRING_ADDRESS);
			inputAddress = new MyTextField(7);
			content.add(label, new CellConstraints(1, 7));
			content.add(inputAddress, new CellConstraints(2, 7));
			// The address is parsed back into the selectors only when the field loses focus, not
			// on every keystroke.
			inputAddress.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					refreshAddress();
				}
			});

			content.add(new JSeparator(SwingConstants.HORIZONTAL),
					new CellConstraints(1, 10, 3, 1));

			JButton but;
			but = new JButton(new AbstractAction(STRING_BUTTON_OK) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Checks run in order: address syntax first, then the subclass check. Only
					// after both pass is the address written to, and the title only once the
					// group renames below are confirmed.
					if (!inputAddress.isValid()) {
						JOptionPane.showMessageDialog(AddressProperties.this,
								STRING_ADDRESS_INVALID);
						return;
					}
					if (!validateContent()) {
						JOptionPane.showMessageDialog(AddressProperties.this,
								getMessage());
						return;
					}

					element.setAddress(EIBAddress2.getValidAddress(inputAddress
							.getText()));

					// A changed main group name is only taken after confirmation; declining
					// returns before the title and names are written and before returnCode is set.
					if (!inputMainName.getText().equals(
							esfData.getMainName(element))) {
						if (JOptionPane.showConfirmDialog(AddressProperties.this,
								STRING_CHANGE_MAINGROUP + " \""
										+ esfData.getMainName(element)
										+ "\" -> \"" + inputMainName.getText()
										+ "\"?") != JOptionPane.OK_OPTION) {
							return;
						}
					}
					if (EIBAddressFormat.is3Layer()) {
						if (!inputMiddleName.getText().equals(
						esfData.getMiddleName(element))) {
							if (JOptionPane.showConfirmDialog(
									AddressProperties.this,
									STRING_CHANGE_MIDDLEGROUP
											+ " \""
											+ esfData.getMiddleName(element)
											+ "\" -> \""
											+ inputMiddleName.getText() + "\"?") != JOptionPane.OK_OPTION) {
								return;
							}
						}	
					}
					
					// The subgroup name field becomes the element's own title, while the main and
					// middle names are stored on their groups through esfData.
					element.setTitle(inputSubName.getText());

					esfData.setMainName(element,
							inputMainName.getText(), true);
					
					if (EIBAddressFormat.is3Layer()) {
						esfData.setMiddleName(element,
							inputMiddleName.getText(), true);
					}
					
					returnCode = OK;
					AddressProperties.this.setVisible(false);
				}
			});
			content.add(but, new CellConstraints(2, 11));
			but = new JButton(new AbstractAction(STRING_BUTTON_CANCEL) {
				@Override
				public void actionPerformed(ActionEvent e) {
					returnCode = CANCEL;
					AddressProperties.this.setVisible(false);
				}
			});
			content.add(but, new CellConstraints(3, 11));

			// Packing happens before refreshMain fills the name and address fields, so the dialog
			// size does not depend on their text.
			pack();
			refreshMain();
		}

		/**
		 * Chain of refreshes: main fills its name and reloads the middle list, middle fills its
		 * name, and sub derives the address text and the title of any existing element at that
		 * address.
		 */
		private void refreshMain() {
			MainGroup mainGroup = (MainGroup) inputMain.getSelectedItem();
			inputMainName.setText(mainGroup.title);
			if (EIBAddressFormat.is3Layer()) {

				// The previous middle index is reapplied after reloading, so switching main groups
				// keeps the same middle position.
				int currentMiddle = inputMiddle.getSelectedIndex();
				// Emptying the combo can fire item events while no item is selected, which is why
				// refreshMiddle returns early on a null selection.
				inputMiddle.removeAllItems();
				for (MiddleGroup m : mainGroup.middleGroup) {
					inputMiddle.addItem(m);
				}
				inputMiddle.setSelectedIndex(currentMiddle);

				refreshMiddle();
			} else {
				refreshSub();
			}
		}

		private void refreshMiddle() {
			if (inputMiddle.getSelectedItem() == null) {
				return;
			}
			inputMiddleName.setText(((MiddleGroup) inputMiddle
					.getSelectedItem()).title);
			refreshSub();
		}

		/**
		 * Builds the integer address from the selector indices and spinner value, shows the title
		 * of the element already stored there or an empty name, and rewrites the address field to
		 * match. Example: in two-layer mode, main index 2 and sub 10 give getIntAddress(2, 10),
		 * and the field then shows that address's string form.
		 */
		private void refreshSub() {

			int intAddress;
			if (EIBAddressFormat.is3Layer()) {
				intAddress = EIBAddress2.getIntAddress(inputMain.getSelectedIndex(),
						inputMiddle.getSelectedIndex(), ((Integer) inputSub
								.getValue()).intValue());
			} else {
				intAddress = EIBAddress2.getIntAddress(inputMain.getSelectedIndex(),
						((Integer) inputSub.getValue()).intValue());
			}
			ESFElement sub = esfData.getElementByAddress(intAddress);
			if (sub == null) {
				inputSubName.setText("");
			} else {
				inputSubName.setText(sub.getTitle());
			}
			inputAddress.setText(EIBAddress2.getAddress(intAddress)
					.getStrAddress());
		}

		private void refreshAddress() {
			// Invalid text is ignored, leaving the selectors as they were; the OK handler rejects
			// it later.
			if (inputAddress.isValid()) {
				EIBAddress2 address = EIBAddress2.getAddress(inputAddress
						.getText());
				inputMain.setSelectedIndex(address.getMain());
				if (EIBAddressFormat.is3Layer()) {
					inputMiddle.setSelectedIndex(address.getMiddle());
					inputSub.setValue(address.getSub3());
				} else {
					inputSub.setValue(address.getSub2());
				}
				// Setting the indices and spinner already triggers the listeners, and this final
				// call makes sure names and the normalised address text match the parsed address.
				refreshMain();
			}
		}

		/**
		 * Starts from a fresh ESFElement; the dialog is filled only when a source element is
		 * selected, otherwise it keeps the defaults from createContents.
		 */
		public int openNew(ESFElement source) {
			element = new ESFElement();
			createContents();

			if (source != null) {
				// Proposes the first free address at or after the source element's address.
				// Example: with the source at integer address 10 and 10 and 11 taken, the loop
				// stops at 12.
				int i = source.getAddress().getIntAddress();
				while (esfData.getElementByAddress(i) != null) {
					i++;
				}

				EIBAddress2 address = EIBAddress2.getAddress(i);
				inputAddress.setText(address.getStrAddress());

				inputMain.setSelectedIndex(address.getMain());
				if (EIBAddressFormat.is3Layer()) {
					inputMiddle.setSelectedIndex(address.getMiddle());
					inputSub.setValue(address.getSub3());
				} else {
					inputSub.setValue(address.getSub2());
				}
			}

			setVisible(true);

			return returnCode;
		}

		/**
		 * Shows an existing element with its address fields locked, so only the names can change;
		 * the element passed in is edited in place when OK is pressed.
		 */
		public int open(ESFElement element) {
			this.element = element;
			createContents();

			inputAddress.setText(element.getAddress().getStrAddress());

			inputMain.setSelectedIndex(element.getAddress().getMain());
			if (EIBAddressFormat.is3Layer()) {
				inputMiddle.setSelectedIndex(element.getAddress().getMiddle());
				inputSub.setValue(element.getAddress().getSub3());
			} else {
				inputSub.setValue(element.getAddress().getSub2());
			}

			inputAddress.setEditable(false);
			inputMain.setEnabled(false);
			if (EIBAddressFormat.is3Layer()) {
				inputMiddle.setEnabled(false);
			}
			inputSub.setEnabled(false);

			setVisible(true);

			return returnCode;
		}

		public ESFElement getESFElement() {
			return this.element;
		}

		/**
		 * Called by the OK handler after the address syntax check; returning false keeps the
		 * dialog open and shows getMessage.
		 */
		public abstract boolean validateContent();

		public abstract String getMessage();
	}
}
