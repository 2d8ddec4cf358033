/*
 * Builds the scrolling panel that lists scanned files with their sizes and dates. setItems turns
 * scan results into a one-level tree. A selection model is loaded into an editor, a size state
 * model wraps that editor, and each scan item becomes a file entry under a bare root folder node
 * that the table then displays. The panel also serves as the controller's view, showing context
 * menus and a busy state. The constructor registers the panel with the controller as its last
 * step.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.backup.size.SizeUiItemView;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllDefaultStrategy;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiTablePanel implements SizeUiTableView, SizeUiItemView
{
	private final JPanel rootPanel;
	private final FilesUiTable table;
	private final StringResource strRes;
	private final FullSystemBackupModel fullSystemBackupModel;
	private final FilesUiImages images;
	private final SizeUiTableController controller;
	private final PopupMenuView popup;
	private final UiBusyProperty busy;

	@Autowired SizeUiTablePanel(
		StringResource strRes, UiImages uiImages,
		UiPreconditions uiPreconditions,
		FullSystemBackupModel fullSystemBackupModel,
		FilesUiImages images, SizeUiTableController controller,
		FilesUiTableFactory filesUiTableFactory )
	{
		this.strRes = strRes;
		this.fullSystemBackupModel = fullSystemBackupModel;
		this.images = images;
		this.controller = controller;

		// The table, viewport and vertical scrollbar share the look-and-feel list background, so
		// empty space matches the rows.
		Color backgroundColor = UIManager.getColor( "List.background" );

		this.table = filesUiTableFactory.create( controller );
		table.setBackground( backgroundColor );
		table.setOpaque( true );

		// The vertical bar is always present, so the viewport width stays the same whatever the
		// row count.
		JScrollPane scrollPane = new JScrollPane(
			table,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);
		scrollPane.getViewport().setBackground( backgroundColor );
		scrollPane.getVerticalScrollBar().setBackground( backgroundColor );

		// No insets and a single filling cell, so the scroll pane takes up the whole panel.
		this.rootPanel = new JPanel(
			new MigLayout( "ins 0, fill", "[fill]", "[fill]" )
		);
		this.rootPanel.add( scrollPane, "Center" );

		this.popup = new PopupMenuView( uiImages );
		// Busy state is tracked against the root panel.
		this.busy = new UiBusyProperty( uiPreconditions, rootPanel );

		// Done last, so every field is already set if the controller uses this view right away.
		controller.setView( this );
	}

	@Override public JComponent getUI()
	{
		return rootPanel;
	}

	@Override public void clear()
	{
		table.setEmptyDataModel();
	}

	@Override public void setItems(
		SelectionModel selectionModel, List< ScanItemInfo > items )
	{
		// An empty list resets the table to its empty model instead of showing an empty root.
		if (items.isEmpty())
		{
			clear();
		}
		else
		{
			// One factory creates both the root path and every item path, so all items sit under
			// that root.
			TreePathFactory treePathFactory = new TreePathFactory( false );
			TreePath rootPath = treePathFactory.create();
			BasicLayeredSelectionModelEditor editor =
				new BasicLayeredSelectionModelEditor();
			// The saved selection is loaded into the editor relative to the root path before the
			// state model is given that editor.
			SelectionIO.load( selectionModel, rootPath, editor );
			FilesUiSelectionStateModel stateModel = new SizeUiSelectionStateModel(
				new FiltersUiModel(),
				rootPath,
				new IncludeAllDefaultStrategy(
					fullSystemBackupModel::isFeatureIncluded, rootPath
					)
			);
			stateModel.setEditor( editor );
			// The root has no id, path, dates or error; it only serves as the parent of the items.
			FilesUiNode rootNode = new FilesUiNode(
				OptionalInt.empty(), null, OptionalLong.empty(), OptionalLong.empty(),
				stateModel, images, FilesUiNode.Type.FOLDER, Optional.empty()
				);
			rootNode.loaded(
				items.stream()
					.map( o -> toFilesUiItem( treePathFactory, o, stateModel ) )
					.collect( Collectors.toList() )
				);

			table.setFullDataModel( rootNode );
		}
	}

	private FilesUiItem toFilesUiItem(
		TreePathFactory treePathFactory, ScanItemInfo info,
		FilesUiSelectionStateModel stateModel )
	{
		// Dates are converted to epoch milliseconds, and each entry is typed as a file with no
		// error, whatever the scan item was.
		return new FilesUiItem(
			treePathFactory.create( info.getPath() ),
			OptionalLong.of( info.getDateModified().toEpochMilli() ),
			OptionalLong.of( info.getDateAccessed().toEpochMilli() ),
			OptionalLong.of( info.getSize() ),
			stateModel, images, FilesUiItem.Type.FILE, Optional.empty(), Optional.empty()
			);
	}

	@Override public void showTableContextMenu(
		int x, int y, List< FilesUiTableEntry > entries
		)
	{
		// The menu is rebuilt on each request from the current entries, so items from an earlier
		// selection do not remain.
		popup.removeAll();
		TablePopupMenuLayout tableLayout =
			new TablePopupMenuLayout(
				strRes, busy, controller, popup,
				new TableEntryPopupMenuLayout( strRes, popup, busy, controller )
				);
		tableLayout.generate( entries );
		// Shown relative to the table, so x and y are table coordinates.
		popup.show( table, x, y );
	}

	@Override public void setBusy( boolean busy )
	{
		this.busy.set( busy );
	}
}
