/*
 * Call apply first, then completed. apply hands the action the caller's success list together with
 * this command's own failure list. completed visits the successes it is given and, if any failures
 * were gathered, shows a single error dialog that lists their display paths.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

/**
 * Runs a multi-entry action, then applies a visitor to each entry that succeeded and shows the
 * entries that failed.
 */
class MultiSelectCommand
{
	private final MultiAction action;
	private final FilesUiTableEntryVisitor succeeded;
	/**
	 * Shared between apply and completed; failures from every apply on this instance end up in the
	 * same dialog.
	 */
	private final List< FilesUiTableEntry > failed = Lists.newArrayList();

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
		// Failures are kept until the command completes, which reports them.
		action.apply( items, succeeded, failed );
	}

	/**
	 * Visits the list passed here, which is separate from any list given to apply.
	 */
	public void completed( List< FilesUiTableEntry > succeeded )
	{
		for (FilesUiTableEntry entry : succeeded)
		{
			entry.accept( this.succeeded );
		}
		if (!failed.isEmpty())
		{
			StringResource strRes = new PropertiesStringResource();
			// Paths are joined with a comma and a space, so two failures give "a/x, b/y" where the
			// separator is a slash.
			String paths = failed.stream().map( MultiSelectCommand::path ).collect( Collectors.joining( ", " ) );
			JOptionPane.showMessageDialog( null, strRes.format( "ui.files.selection.failed.0", paths ),
					strRes.getString( "ui.files.selection.failed.title" ), JOptionPane.ERROR_MESSAGE );
		}
	}

	private static String path( FilesUiTableEntry entry )
	{
		// A one-slot array lets the anonymous visitor hand the path back, because a captured local
		// variable cannot be reassigned.
		TreePath[] path = new TreePath[1];
		entry.accept( new FilesUiTableEntryVisitor()
		{
			@Override
			public void visit( FilesUiItem item )
			{
				path[0] = item.getPath();
			}

			@Override
			public void visit( FilesUiNode node )
			{
				path[0] = node.getPath();
			}
		} );
		return path[0].getDisplayPath( File.separator );
	}
}
