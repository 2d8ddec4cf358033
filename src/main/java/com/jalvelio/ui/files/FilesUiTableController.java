package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTableController;
import com.jalvelio.ui.tt.TreeTableUiView;

/**
 * Encapsulates logic required by the underlying model to interact with user input events.
 *
 * @param <View> The type of view associated with the controller.
 */
interface FilesUiTableController<View extends TreeTableUiView> extends FilesUiTableActionsController,
        TreeTableUiTableController<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry> {
    /**
     * A false result makes the table ignore the state column property and never show that column.
     */
    boolean isStateColumnSupported();

    /**
     * A false result keeps the date accessed column hidden whatever its property says.
     */
    boolean isLastAccessTimeSupported();

    void setView(View view);

    @Override
    void navigateTo(FilesUiTreeEntry path);
}
