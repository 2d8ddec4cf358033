package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Runs a multi-entry action, then applies a visitor to each entry that succeeded.
 */
class MultiSelectCommand
{
	private final MultiAction action;
	private final FilesUiTableEntryVisitor succeeded;

	MultiSelectCommand(
		MultiAction action, FilesUiTableEntryVisitor succeeded )
	{
		this.action = action;
		this.succeeded = succeeded;
	}

	void apply(
		List< ? extends FilesUiTableEntry > items,
		List< FilesUiTableEntry > succeeded )
	{
		// Failures are gathered into a throwaway list and never reported.
		action.apply( items, succeeded, Lists.newArrayList() );
	}

	public void completed( List< FilesUiTableEntry > succeeded )
	{
		for (FilesUiTableEntry entry : succeeded)
		{
			entry.accept( this.succeeded );
		}
	}
}
