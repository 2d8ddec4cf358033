/*
 * Controls a read-only table of sized files. It passes its service and async request service to
 * the base table controller with no-op telemetry. Its support flags report the state column,
 * filters, refresh, forget and editing as unsupported, and navigation and editing do nothing.
 * Context menus and tooltips are its interactive parts, while forget and refresh throw if called.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiText;
import com.talrotro.telemetry.TelemetryOperations;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiTableController
	extends FilesUiBaseTableController< SizeUiTableView >
{
	/**
	 * The concrete view, set through setView, which the panel calls from its constructor.
	 */
	private SizeUiTableView view;

	@Autowired SizeUiTableController(
		SizeUiTableService service,
		AsyncRequestService asyncRequestService )
	{
		super( service, asyncRequestService, TelemetryOperations.NO_OP );
	}

	@Override public boolean isStateColumnSupported()
	{
		return false;
	}

	@Override public boolean isLastAccessTimeSupported()
	{
		return true;
	}

	@Override public void setView( SizeUiTableView view )
	{
		// The base class receives the view before this field is set.
		super.setView( view );

		this.view = view;
	}

	@Override public void navigateTo( FilesUiTableEntry entry )
	{
		// Navigating is not supported in this table
	}

	/**
	 * Tree navigation is ignored as well.
	 */
	@Override public void navigateTo( FilesUiTreeEntry entry )
	{

	}

	@Override public void showTableContextMenu(
		final int x, final int y, final List< FilesUiTableEntry > entries )
	{
		view.showTableContextMenu( x, y, entries );
	}

	@Override public boolean isFiltersSupported()
	{
		return false;
	}

	@Override public boolean isFilterManagementSupported()
	{
		return false;
	}

	@Override public boolean isRefreshSupported()
	{
		return false;
	}

	@Override public boolean isForgetSupported()
	{
		return false;
	}

	@Override public boolean isEditSupported()
	{
		return false;
	}

	@Override public boolean mayForget( List< ? extends FilesUiTableEntry > entries )
	{
		return false;
	}

	@Override public void forget( List< ? extends FilesUiTableEntry > entries )
	{
		throw new UnsupportedOperationException();
	}

	@Override public void refresh( FilesUiTreeEntry entry )
	{
		throw new UnsupportedOperationException();
	}

	@Override public UiText getToolTipText( FilesUiTableEntry entry )
	{
		// The tooltip is the entry's full path with the platform separator, shown as literal text.
		return UiText.literal(
			entry.getPath().getFullPath( File.separator )
		);
	}

	@Override public void edit( FilesUiNode node )
	{
		// Editing is not supported in this context
	}
}
