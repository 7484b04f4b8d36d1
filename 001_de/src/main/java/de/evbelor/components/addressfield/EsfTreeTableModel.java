/*
 * Presents an ESFData tree as a three-column tree-table: the root holds its filled main groups,
 * and each main group holds either middle groups and then elements (three-layer address format) or
 * elements directly. Every structural query goes through getChildren, which rebuilds the child
 * array from esfData on each call and reads the address format each time, so nothing is cached;
 * reloadModel tells listeners to rebuild the whole tree after the data or the format changes.
 */
package de.evbelor.components.addressfield;

import de.evbelor.components.addressfield.esfdata.ESFData;
import de.evbelor.components.addressfield.esfdata.ESFElement;
import de.evbelor.components.addressfield.esfdata.MainGroup;
import de.evbelor.components.addressfield.esfdata.MiddleGroup;
import de.evbelor.components.jtreetable.AbstractTreeTableModel;
import de.evbelor.components.jtreetable.TreeTableModel;
import de.evbelor.net.bmx.eibaddress2.EIBAddressFormat;

public class EsfTreeTableModel extends AbstractTreeTableModel
{
	
	/**
	 * Column order matches getValueAt: 0 title, 1 group address text, 2 data type; column 0 has
	 * type TreeTableModel so the tree is drawn in that column.
	 */
	protected static String[] cNames = { "Names", "GroupAddress", "DataType" };
	protected static Class[] cTypes =
		{ TreeTableModel.class, String.class, String.class };

	
	private ESFData esfData;

	
	public EsfTreeTableModel(ESFData root)
	{
		super(root);
		esfData = root;
	}

	
	/**
	 * Yields null for elements and unknown nodes, which getChildCount and getChild treat as having
	 * no children.
	 */
	private Object[] getChildren(Object o)
	{
		if(o instanceof ESFData)
		{
			return ((ESFData) o).getFilledMainGroups();
		}
		else if(o instanceof MainGroup)
		{
			// Three-layer addresses put middle groups between main groups and elements
			if(EIBAddressFormat.is3Layer())
				return esfData.getFilledMiddleGroups(((MainGroup) o).index);
			else
				return esfData.getElementsInGroup(((MainGroup) o).index);
			
		}
		else if(o instanceof MiddleGroup)
		{
			MiddleGroup mg = (MiddleGroup) o;
			return esfData.getElementsInGroup(mg.main, mg.index);
		}
		else
			return null;
	}

	
	/**
	 * Only an element's data type column is editable; every other cell is left to the superclass.
	 */
	public boolean isCellEditable(Object node, int column)
	{
		if(node instanceof ESFElement && column == 2)
			return true;
		else
			return super.isCellEditable(node, column);
	}

	
	public int getChildCount(Object parent)
	{
		Object[] children = getChildren(parent);
		return (children == null) ? 0 : children.length;
	}

	
	public Object getChild(Object parent, int index)
	{
		// An index of -1 or one past the children gives null rather than an exception.
		if(index == -1)
			return null;
		
		Object[] children = getChildren(parent);
		return (children == null || index >= children.length) ? null
				: children[index];
	}

	
	public boolean isLeaf(Object node)
	{
		return node instanceof ESFElement;
	}

	
	public int getColumnCount()
	{
		return cNames.length;
	}

	
	public String getColumnName(int column)
	{
		return cNames[column];
	}

	
	public Class getColumnClass(int column)
	{
		return cTypes[column];
	}

	
	/**
	 * Group nodes fill only column 0, so a main group's address column returns null, as does any
	 * column beyond 2 for an element.
	 */
	public Object getValueAt(Object node, int column)
	{
		if(node instanceof ESFData && column == 0)
			return ((ESFData) node).getTitle();
		if(node instanceof MainGroup && column == 0)
			return ((MainGroup) node).title;
		if(node instanceof MiddleGroup && column == 0)
			return ((MiddleGroup) node).title;

		if(node instanceof ESFElement)
		{
			ESFElement elem = (ESFElement) node;
			switch (column)
			{
				case 0:
					return elem.getTitle();
				case 1:
					return elem.getAddress().getStrAddress();
				case 2:
					return elem.getDataType();
			}
		}
		return null;
	}

	
	public void reloadModel()
	{
		// Announces a structure change from the root with no child indices, so listeners reload
		// the whole tree.
		this.fireTreeStructureChanged(this, new Object[] { root }, null, null);
	}


}
