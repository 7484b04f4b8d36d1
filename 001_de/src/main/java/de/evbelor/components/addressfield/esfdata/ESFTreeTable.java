/*
 * Shows an ESFData as a tree table through an EsfTreeTableModel. The model is rebuilt on every
 * data event, with the expanded paths saved before and restored after. Column 2 edits an element's
 * datatype through a combo box. The constructor must pass the model to super.init before init uses
 * the tree and the column model.
 */
package de.evbelor.components.addressfield.esfdata;

import de.evbelor.components.addressfield.EsfTreeTableModel;
import de.evbelor.components.jtreetable.JTreeTable;
import de.evbelor.net.datatype.DataType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

public class ESFTreeTable extends JTreeTable
{

	private ESFData data;
	private EsfTreeTableModel ttm;

	public ESFTreeTable(ESFData data)
	{
		super();
		this.data = data;
		this.ttm = new EsfTreeTableModel(data);
		super.init(ttm);

		getTree().setRootVisible(false);
		init();
	}

	/**
	 * Returns null both when nothing is selected and when the selected node is not an ESFElement,
	 * such as a group node.
	 */
	public ESFElement getSelectedObject()
	{
		TreePath tp = getTree().getSelectionPath();
		if (tp != null)
		{
			if (tp.getLastPathComponent() instanceof ESFElement)
			{
				return (ESFElement) tp.getLastPathComponent();
			}
		}
		return null;
	}

	/**
	 * Expands p and then, recursively, every descendant the tree model reports, so one call opens
	 * the whole subtree below p.
	 */
	public void expandPath(TreePath p)
	{
		getTree().expandPath(p);
		Object lastPathComponent = p.getLastPathComponent();

		for (int i = 0; i < getTree().getModel().getChildCount(lastPathComponent); i++)
		{
			expandPath(p.pathByAddingChild(getTree().getModel().getChild(lastPathComponent, i)));
		}
	}

	private void init()
	{

		// Each callback does the same three steps: save the expanded paths, reload the model, then
		// restore the paths. Reloading sits between saving and restoring so the expansion state
		// taken before the rebuild is applied to the rebuilt model.
		data.addEsfDataListener(new EsfDataListener()
		{
			public void esfDataChanged()
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}

			public void esfElementAdded(ESFElement e)
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}

			public void esfElementChanged(ESFElement e)
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}

			public void esfElementRemoved(ESFElement e)
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}

			public void esfMainGroupChanged(MainGroup g)
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}

			public void esfMiddleGroupChanged(MiddleGroup g)
			{
				storeExpandedPaths();
				ttm.reloadModel();
				restoreExpandedPaths();
			}
		});

		getColumnModel().getColumn(0).setPreferredWidth(280);

		TableColumn column = getColumnModel().getColumn(2);
		DataType[] dataTypes = DataType.getDataTypes();

		// The datatypes are listed in the order of their toString text.
		Arrays.sort(dataTypes, new Comparator<DataType>()
		{
			public int compare(DataType type1, DataType type2)
			{
				return type1.toString().compareTo(type2.toString());
			}
		});

		final JComboBox cb = new JComboBox(dataTypes);

		column.setCellEditor(new DefaultCellEditor(cb));

		cb.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				TreePath tp = getTree().getSelectionPath();
				if (tp != null)
				{
					if (tp.getLastPathComponent() instanceof ESFElement)
					{
						ESFElement elem = (ESFElement) tp.getLastPathComponent();
						int row = getSelectedRow();
						// The element's datatype changes only on a SELECTED event while a cell is
						// being edited and a row is selected. Item events outside an edit leave
						// the element unchanged.
						if (e.getStateChange() == ItemEvent.SELECTED && row != -1 && isEditing())
						{
							elem.setDataType((DataType) cb.getSelectedItem());
						}
					}
				}
			}
		});
	}
}
