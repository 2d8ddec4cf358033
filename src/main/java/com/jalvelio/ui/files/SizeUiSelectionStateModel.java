/*
 * Works out selection rules by walking paths down from the root. Each node's rule is derived from
 * its parent's rule, and an item's rule from the rule of its parent node.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Optional;

class SizeUiSelectionStateModel extends FilesUiSelectionStateModel
{

	SizeUiSelectionStateModel(
		FiltersUiModel filtersUiModel, TreePath rootPath,
		IncludeAllStrategy includeAllStrategy )
	{
		super( filtersUiModel, rootPath, includeAllStrategy );
	}

	/**
	 * Recurses to the root first, so a path with n levels makes n rule lookups; the root uses the
	 * parentless overload.
	 */
	private TreeUiRule getRule( TreePath path )
	{
		Optional<TreePath> parent = path.getParent();
		if (parent.isPresent())
		{
			TreeUiRule parentRule = getRule( parent.get() );
			return stateModel.getNodeRule( parentRule, path );
		}
		else
		{
			return stateModel.getNodeRule( path );
		}
	}

	@Override TreeUiRule getItemSelectionState( FilesUiItem item )
	{
		TreePath path = item.getPath();
		// The item path must have a parent, since Optional.get throws when it is empty.
		TreeUiRule parentRule = getRule( path.getParent().get() );
		return stateModel.getItemRule( parentRule, item.toSelectionItem() );
	}
}
