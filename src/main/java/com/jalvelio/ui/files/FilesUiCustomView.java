/*
 * Supplies the files-specific parts of the generic tree-table view: a tree model built on the root
 * container, the tree and table context menus, the tree cell renderer and the add button label.
 * Both menus route their actions through the shared controller and telemetry. The table menu
 * layout is built on top of an entry menu layout created with the same arguments.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.tt.TreeTableUiCustomView;
import com.jalvelio.ui.tt.TreeTableUiTreeModel;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.List;

import javax.swing.tree.TreeCellRenderer;

class FilesUiCustomView implements TreeTableUiCustomView<FilesUiContainer, FilesUiTreeEntry, FilesUiTableEntry> {
    private final StringResource strRes;
    private final FilesUiController controller;
    private final UiImages uiImages;
    private final TelemetryOperations telemetry;

    FilesUiCustomView(StringResource strRes, FilesUiController controller, UiImages uiImages, TelemetryOperations telemetry) {
        this.strRes = strRes;
        this.controller = controller;
        this.uiImages = uiImages;
        this.telemetry = telemetry;
    }

    @Override
    public TreeTableUiTreeModel createModel(FilesUiContainer rootNode) {
        return new FilesUiTreeModel(rootNode);
    }

    @Override
    public void createTreeContextMenu(FilesUiTreeEntry entry, PopupMenuView popupMenu, UiBusyProperty busy) {
        // The entry accepts the layout as a visitor, so each entry kind reaches its own visit
        // method to fill the menu.
        entry.accept(new FilesUiEntryPopupMenuLayout(strRes, popupMenu, busy, controller, telemetry));
    }

    @Override
    public void createTableContextMenu(List<? extends FilesUiTableEntry> entries, PopupMenuView popupMenu, UiBusyProperty busy) {
        var entryPopupMenu = new FilesUiEntryPopupMenuLayout(strRes, popupMenu, busy, controller, telemetry);
        var tablePopupMenu = new TablePopupMenuLayout(strRes, busy, controller, popupMenu, entryPopupMenu);
        tablePopupMenu.generate(entries);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        // A single composite renderer dispatches by entry kind to the computer, network or node
        // renderer, and each call builds a new set of them.
        return new FilesUiTreeEntryRenderer(new FilesUiTreeEntryRendererVisitor(
                new FilesUiComputerTreeCellRenderer(strRes, uiImages),
                new FilesUiNetworkTreeCellRenderer(strRes, uiImages),
                new FilesUiNodeTreeCellRenderer(strRes, uiImages)));
    }

    @Override
    public UiText getAddButtonText() {
        // Given as a resource key that UiText resolves, not as literal text.
        return UiText.resource("ui.add.network.volume.action.add");
    }
}
