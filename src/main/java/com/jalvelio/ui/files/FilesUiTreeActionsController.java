/*
 * Adds the tree's own actions to the table actions. These cover filter editing, include, exclude,
 * remove and clear for the computer and network roots and for nodes under a name filter, plus
 * adding network volumes.
 */
package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

import java.util.List;

/**
 * Encapsulates logic required for the {@link FilesUiTree} instance to perform specific actions.
 */
interface FilesUiTreeActionsController extends FilesUiTableActionsController {
    void editFilters();

    boolean isIncludeSupported(FilesUiComputer computer);
    boolean isIncludeSupported(FilesUiNetwork network);

    void include(FilesUiComputer computer);
    void include(FilesUiNetwork network);
    /**
     * The filtered variants apply one ItemNameFilter to every node in the list.
     */
    void include(ItemNameFilter filter, List<FilesUiNode> entries);
    void exclude(ItemNameFilter filter, List<FilesUiNode> entries);

    void remove(FilesUiComputer computer);
    void remove(FilesUiNetwork network);
    void remove(ItemNameFilter filter, List<FilesUiNode> entries);

    void clear(FilesUiComputer computer);
    void clear(FilesUiNetwork network);

    boolean isNetworkVolumeManagementSupported();

    void add(FilesUiNetwork network);
}
