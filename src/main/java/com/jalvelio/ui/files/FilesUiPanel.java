/*
 * Specializes the generic tree-table panel for the files view by fixing its five type parameters
 * to the files view, container, entry, tree-entry and table-entry types and implementing
 * FilesUiView; construction is its only code, so all other behaviour is inherited.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiController;
import com.jalvelio.ui.tt.TreeTableUiCustomView;
import com.jalvelio.ui.tt.TreeTableUiDetailView;
import com.jalvelio.ui.tt.TreeTableUiPanel;
import com.jalvelio.ui.tt.TreeTableUiTable;

class FilesUiPanel
        extends TreeTableUiPanel<FilesUiView, FilesUiContainer, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
        implements FilesUiView {

    FilesUiPanel(StringResource strRes,
                 UiStyles styles,
                 UiImages uiImages,
                 UiPreconditions uiPreconditions,
                 TreeTableUiTable<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> table,
                 TreeTableUiCustomView<FilesUiContainer, FilesUiTreeEntry, FilesUiTableEntry> customView,
                 TreeTableUiController<FilesUiView, FilesUiContainer, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> controller,
                 TreeTableUiDetailView... detailViews) {
        // Arguments reach TreeTableUiPanel unchanged and in the same order, including the varargs
        // detail views.
        super(strRes, styles, uiImages, uiPreconditions, table, customView, controller, detailViews);
    }

}
