/*
 * Loads a second ESFData from a chosen file, shows it in its own tree table, and copies its
 * elements into the panel's target data. The Merge action is enabled only after a successful read
 * and is disabled again after each merge, so a loaded file is merged at most once. Counts of added
 * and skipped entries go to the status label. hasBeenChanged reports whether any merge added
 * something.
 */
package de.evbelor.components.esfmerge;

import de.evbelor.components.addressfield.esfdata.ESFData;
import de.evbelor.components.addressfield.esfdata.ESFElement;
import de.evbelor.components.addressfield.esfdata.ESFFactory;
import de.evbelor.components.addressfield.esfdata.ESFTreeTable;
import de.evbelor.net.bmx.eibaddress2.EIBAddress2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Lets the user open an ESF or ESFx file, shows its entries and merges them into the given data:
 * entries whose address is still free are added, entries at a taken address are left out. A
 * main or middle group that held no entry takes the name it has in the file.
 */
public class ESFMergePanel extends JPanel
{
	public static String STRING_TITLE = "Merge ESF File";

	private static final String STRING_OPEN = "Open ESF File...";
	private static final String STRING_MERGE = "Merge";
	private static final String STRING_READ_FAILED = "Unable to read from that file.";
	private static final String STRING_MERGED = "%d entries added, %d left out (address exists).";

	private ESFData data;
	/**
	 * Owned by this panel and shown by mergeTable. Each chosen file is parsed into it; after a
	 * failed read it is cleared, so the table does not keep showing stale entries.
	 */
	private ESFData mergeData = new ESFData();
	private ESFTreeTable mergeTable;
	private JLabel status = new JLabel(" ");
	private AbstractAction merge;
	private boolean changed = false;

	public ESFMergePanel(ESFData data)
	{
		this.data = data;
		setLayout(new BorderLayout());

		mergeTable = new ESFTreeTable(mergeData);
		JScrollPane scroll = new JScrollPane(mergeTable);
		scroll.setPreferredSize(new Dimension(500, 300));
		add(scroll, BorderLayout.CENTER);

		merge = new AbstractAction(STRING_MERGE)
		{
			public void actionPerformed(ActionEvent e)
			{
				mergeEntries();
			}
		};
		merge.setEnabled(false);

		Box top = Box.createHorizontalBox();
		top.add(new JButton(new AbstractAction(STRING_OPEN)
		{
			public void actionPerformed(ActionEvent e)
			{
				openFile();
			}
		}));
		top.add(new JButton(merge));
		top.add(Box.createHorizontalStrut(10));
		top.add(status);
		top.add(Box.createHorizontalGlue());
		add(top, BorderLayout.NORTH);
	}

	/**
	 * <code>true</code> once entries were merged into the data.
	 */
	public boolean hasBeenChanged()
	{
		return changed;
	}

	private void openFile()
	{
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter()
		{
			public String getDescription()
			{
				return "*.ESF / *.ESFx";
			}

			public boolean accept(File f)
			{
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".esfx") || f.getName().toLowerCase().endsWith(".esf");
			}
		});
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			// Stays RESULT_UNKNOWN when the file cannot be turned into a URL, and the check below
			// treats that like any failed read.
			int result = ESFFactory.RESULT_UNKNOWN;
			try
			{
				result = ESFFactory.parseData(file.toURI().toURL(), mergeData);
			}
			catch (MalformedURLException e)
			{
			}
			if (result == ESFFactory.RESULT_SUCCESS)
			{
				status.setText(file.getName());
				// Expands the root so the loaded main groups are visible at once.
				mergeTable.expandPath(new TreePath(mergeData));
			}
			else
			{
				mergeData.clear();
				status.setText(STRING_READ_FAILED);
			}
			merge.setEnabled(result == ESFFactory.RESULT_SUCCESS);
		}
	}

	private void mergeEntries()
	{
		int added = 0;
		int left = 0;
		// Iterates over a copy of the list. The element objects themselves are handed to data, not
		// copies of them.
		for (ESFElement element : mergeData.getElements())
		{
			int address = element.getAddress().getIntAddress();
			// A taken address wins and the existing entry is kept. A second entry in the file with
			// the same address is also skipped, because the first one was added already.
			if (data.addressExists(address))
			{
				left++;
				continue;
			}
			int main = EIBAddress2.getMain(address);
			int middle = EIBAddress2.getMiddle(address);
			// Groups are tested before the element is added, so only the first entry into an empty
			// group copies the group name. For example, with 1/2/3 and 1/2/4 going into an empty
			// main group 1, the first sets both names and the second finds the groups filled.
			if (data.getElementsInGroup(main).length == 0)
				data.setMainName(main, mergeData.getMainName(main), false);
			if (data.getElementsInGroup(main, middle).length == 0)
				data.setMiddleName(main, middle, mergeData.getMiddleName(main, middle), false);
			// fire is false for each step; the single fireDataChanged below updates listeners once
			// for the whole batch.
			data.addElement(element, false);
			added++;
		}
		// When nothing was added, no event is sent and changed keeps its earlier value.
		if (added > 0)
		{
			changed = true;
			data.fireDataChanged();
		}
		merge.setEnabled(false);
		// For example, 3 added and 1 skipped gives "3 entries added, 1 left out (address exists)."
		status.setText(String.format(STRING_MERGED, added, left));
	}
}
