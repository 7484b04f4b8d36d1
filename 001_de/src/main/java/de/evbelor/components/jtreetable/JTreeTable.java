package de.evbelor.components.jtreetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTable whose tree column is painted by a JTree: the tree is the renderer of that column and
 * is painted shifted so that each cell shows its row. Rows are the tree's visible rows; table and
 * tree share one selection. Subclasses call init(TreeTableModel) once after construction.
 */
public class JTreeTable extends JTable
{
	protected TreeTableCellRenderer tree;

	private ArrayList<TreePath> expandedPaths = new ArrayList<TreePath>();

	public JTreeTable()
	{
		super();
	}

	public void init(TreeTableModel treeTableModel)
	{
		// The adapter listens to the model before the tree does; listeners are called last added
		// first, so the tree has taken in a change before the table asks it for rows.
		TreeTableModelAdapter adapter = new TreeTableModelAdapter(treeTableModel);
		tree = new TreeTableCellRenderer(treeTableModel);
		adapter.setTree(tree);
		super.setModel(adapter);

		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		if (tree.getRowHeight() < 1)
			setRowHeight(18);
		else
			setRowHeight(tree.getRowHeight());
	}

	public JTree getTree()
	{
		return tree;
	}

	/**
	 * Remembers the expanded paths, to be expanded again by restoreExpandedPaths after the model
	 * was rebuilt.
	 */
	public void storeExpandedPaths()
	{
		expandedPaths.clear();
		Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		while (e != null && e.hasMoreElements())
			expandedPaths.add(e.nextElement());
	}

	/**
	 * Expands the stored paths that still exist in the model.
	 */
	public void restoreExpandedPaths()
	{
		TreeModel model = tree.getModel();
		for (TreePath path : expandedPaths)
		{
			boolean exists = path.getPathComponent(0) == model.getRoot();
			for (int i = 1; exists && i < path.getPathCount(); i++)
				exists = model.getIndexOfChild(path.getPathComponent(i - 1), path.getPathComponent(i)) >= 0;
			if (exists)
				tree.expandPath(path);
		}
	}

	public void updateUI()
	{
		super.updateUI();
		if (tree != null)
			tree.updateUI();
	}

	/**
	 * The tree column is never reported as edited, so the table keeps painting the tree there.
	 */
	public int getEditingRow()
	{
		return (editingColumn >= 0 && getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if (tree != null && tree.getRowHeight() != rowHeight)
			tree.setRowHeight(getRowHeight());
	}

	/**
	 * The tree that paints the tree column.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		protected int visibleRow;

		public TreeTableCellRenderer(TreeModel model)
		{
			super(model);
		}

		public void updateUI()
		{
			super.updateUI();
			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer)
			{
				DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
				dtcr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
			}
		}

		public void setRowHeight(int rowHeight)
		{
			if (rowHeight > 0)
			{
				super.setRowHeight(rowHeight);
				if (JTreeTable.this.getRowHeight() != rowHeight)
					JTreeTable.this.setRowHeight(getRowHeight());
			}
		}

		public void setBounds(int x, int y, int w, int h)
		{
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		public void paint(Graphics g)
		{
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}

	/**
	 * Hands mouse presses in the tree column to the tree (expand, collapse, select); the tree
	 * column itself is never edited.
	 */
	public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c)
		{
			return tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				for (int counter = getColumnCount() - 1; counter >= 0; counter--)
				{
					if (getColumnClass(counter) == TreeTableModel.class)
					{
						MouseEvent me = (MouseEvent) e;
						MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(), me.getX()
								- getCellRect(0, counter, true).x, me.getY(), me.getClickCount(), me.isPopupTrigger());
						tree.dispatchEvent(newME);
						break;
					}
				}
			}
			return false;
		}
	}

	/**
	 * The tree's selection model; its list selection model is the table's, so a row selected in
	 * the table selects the tree path of that row and the other way round.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
	{
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper()
		{
			super();
			// The tree paths follow the rows before anyone hears of the new row selection.
			listSelectionModel = new DefaultListSelectionModel()
			{
				protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting)
				{
					updateSelectedPathsFromSelectedRows();
					super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
				}
			};
		}

		ListSelectionModel getListSelectionModel()
		{
			return listSelectionModel;
		}

		public void resetRowSelection()
		{
			if (!updatingListSelectionModel)
			{
				updatingListSelectionModel = true;
				try
				{
					super.resetRowSelection();
				}
				finally
				{
					updatingListSelectionModel = false;
				}
			}
		}

		protected void updateSelectedPathsFromSelectedRows()
		{
			if (!updatingListSelectionModel)
			{
				updatingListSelectionModel = true;
				try
				{
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();
					clearSelection();
					if (min != -1 && max != -1)
					{
						for (int counter = min; counter <= max; counter++)
						{
							if (listSelectionModel.isSelectedIndex(counter))
							{
								TreePath selPath = tree.getPathForRow(counter);
								if (selPath != null)
									addSelectionPath(selPath);
							}
						}
					}
				}
				finally
				{
					updatingListSelectionModel = false;
				}
			}
		}
	}

	/**
	 * Shows the tree's visible rows as table rows.
	 */
	static class TreeTableModelAdapter extends AbstractTableModel
	{
		private JTree tree;
		private TreeTableModel treeTableModel;

		TreeTableModelAdapter(TreeTableModel treeTableModel)
		{
			this.treeTableModel = treeTableModel;
			treeTableModel.addTreeModelListener(new TreeModelListener()
			{
				public void treeNodesChanged(TreeModelEvent e)
				{
					fireTableDataChanged();
				}

				public void treeNodesInserted(TreeModelEvent e)
				{
					fireTableDataChanged();
				}

				public void treeNodesRemoved(TreeModelEvent e)
				{
					fireTableDataChanged();
				}

				public void treeStructureChanged(TreeModelEvent e)
				{
					fireTableDataChanged();
				}
			});
		}

		void setTree(JTree tree)
		{
			this.tree = tree;
			tree.addTreeExpansionListener(new TreeExpansionListener()
			{
				public void treeExpanded(TreeExpansionEvent event)
				{
					fireTableDataChanged();
				}

				public void treeCollapsed(TreeExpansionEvent event)
				{
					fireTableDataChanged();
				}
			});
		}

		public int getColumnCount()
		{
			return treeTableModel.getColumnCount();
		}

		public String getColumnName(int column)
		{
			return treeTableModel.getColumnName(column);
		}

		public Class getColumnClass(int column)
		{
			return treeTableModel.getColumnClass(column);
		}

		public int getRowCount()
		{
			return (tree == null) ? 0 : tree.getRowCount();
		}

		protected Object nodeForRow(int row)
		{
			TreePath treePath = tree.getPathForRow(row);
			return (treePath == null) ? null : treePath.getLastPathComponent();
		}

		public Object getValueAt(int row, int column)
		{
			return treeTableModel.getValueAt(nodeForRow(row), column);
		}

		public boolean isCellEditable(int row, int column)
		{
			return treeTableModel.isCellEditable(nodeForRow(row), column);
		}

		public void setValueAt(Object value, int row, int column)
		{
			treeTableModel.setValueAt(value, nodeForRow(row), column);
		}
	}
}
