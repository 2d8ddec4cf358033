/*
 * Adapts a FilesUiContainer to Swing's tree model. Child lookups cast the parent to
 * FilesUiTreeEntry and read its tree children. A private callback attached to the container turns
 * its change notices into TreeModelEvents for the registered listeners. Paths in those events are
 * built by walking parent links from an entry up to the root. Edits made through the tree are
 * ignored.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiEntry;
import com.jalvelio.ui.tt.TreeTableUiTreeModel;
import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

class FilesUiTreeModel
	implements TreeTableUiTreeModel< FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry >
{
	private final FilesUiContainer container;
	private final List< TreeModelListener > listenerList =
		Lists.newArrayListWithExpectedSize( 1 );
	private final TreeCallback callback = new TreeCallback();

	FilesUiTreeModel( FilesUiContainer container )
	{
		this.container = container;
		// A null container gives a model with a null root and no attached callback, so this model
		// then fires no events.
		if (this.container != null)
		{
			this.container.treeAttach( null, callback );
		}
	}

	@Override public FilesUiContainer getRoot()
	{
		return container;
	}

	/**
	 * Counts the entry plus each of its ancestors, so an entry with no parent yields 1.
	 */
	private int getEntryPathLength(
		TreeTableUiEntry< FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry > entry )
	{
		int length = 1;
		while ((entry = entry.getParent()) != null)
		{
			++length;
		}
		return length;
	}

	@Override public TreePath getEntryPath( FilesUiTreeEntry entry )
	{
		int length = getEntryPathLength( entry );
		Object[] path = new Object[ length ];
		// Fills from the end because the walk goes from child to parent. For example, an entry two
		// levels below the root has length 3: it lands at index 2, its parent at 1 and the root at
		// 0.
		for (int i = length - 1; i >= 0; --i)
		{
			path[ i ] = entry;
			entry = entry.getParent();
		}
		return new TreePath( path );
	}

	@Override public Object getChild( Object parent, int index )
	{
		FilesUiTreeEntry entry = ( FilesUiTreeEntry ) parent;
		return entry.getTreeChildren().get( index );
	}

	@Override public int getChildCount( Object parent )
	{
		FilesUiTreeEntry entry = ( FilesUiTreeEntry ) parent;
		return entry.getTreeChildren().size();
	}

	@Override public boolean isLeaf( Object node )
	{
		FilesUiTreeEntry entry = ( FilesUiTreeEntry ) node;
		return entry.isLeaf();
	}

	@Override public int getIndexOfChild( Object parent, Object child )
	{
		FilesUiTreeEntry entry = ( FilesUiTreeEntry ) parent;
		return entry.getTreeChildren().indexOf( child );
	}

	@Override public void valueForPathChanged( TreePath path, Object newValue )
	{
		// Editing values through the tree is not supported
	}

	@Override public void addTreeModelListener( TreeModelListener l )
	{
		listenerList.add( l );
	}

	@Override public void removeTreeModelListener( TreeModelListener l )
	{
		listenerList.remove( l );
	}

	/**
	 * Receives change notices from the container and forwards each one as a TreeModelEvent to
	 * every listener, with this callback as the event source.
	 */
	private class TreeCallback implements FilesUiTreeCallback
	{
		@Override public void onStateChanged( FilesUiEntry object )
		{
			FilesUiTreeEntry entry;
			// A non-tree entry has no tree row of its own, so its change is reported on its parent
			// tree entry instead; a parentless one has nothing to refresh.
			if (object instanceof FilesUiTreeEntry)
			{
				entry = ( FilesUiTreeEntry ) object;
			}
			else
			{
				entry = object.getParent();
				if (entry == null)
				{
					// Nothing to update in the tree widget
					return;
				}
			}
			TreeModelEvent e = new TreeModelEvent(
				this, getEntryPath( entry)
				);
			for (TreeModelListener l: listenerList)
			{
				l.treeNodesChanged( e );
			}
		}

		@Override public void onChildInserted(
			FilesUiTreeEntry parent, int index, FilesUiTreeEntry child )
		{
			// The event carries the parent's path plus the single index and child that were
			// inserted, so listeners can add just that row.
			TreeModelEvent e = new TreeModelEvent(
				this, getEntryPath( parent ),
				new int[] { index }, new Object[] { child }
				);
			for (TreeModelListener l: listenerList)
			{
				l.treeNodesInserted( e );
			}
		}

		@Override public void onChildRemoved( FilesUiTreeEntry parent, int index, FilesUiTreeEntry child )
		{
			// Same shape as the insert event: one index and one child under the parent's path.
			TreeModelEvent e = new TreeModelEvent(
				this, getEntryPath( parent ),
				new int[] { index }, new Object[] { child }
				);
			for (TreeModelListener l: listenerList)
			{
				l.treeNodesRemoved( e );
			}
		}

		@Override public void onStructureChanged( FilesUiTreeEntry subTreeRoot )
		{
			// Only the subtree root's path is given, which tells listeners to reload everything
			// below it.
			TreeModelEvent e = new TreeModelEvent(
				this, getEntryPath( subTreeRoot )
				);
			for (TreeModelListener l: listenerList)
			{
				l.treeStructureChanged( e );
			}
		}
	}
}
