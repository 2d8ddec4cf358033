/*
 * Service contract behind FilesUiBaseController. load fetches children for a batch of tree
 * entries. The other methods change the backup selection for computers, networks, nodes and items,
 * either one at a time or by name filter across many entries.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;

import java.util.List;
import java.util.stream.Stream;

interface FilesUiBaseService extends FilesUiTableService {
    /**
     * Returns pairs of entry and children. The controller calls this inside an asynchronous
     * request and passes each pair's children to that entry's loaded method.
     */
    List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(FilesUiContainer container, Stream<? extends FilesUiTreeEntry> entries);

    /**
     * The controller calls this before reloading an entry during refresh.
     */
    void loadSelectionModel();


    void include(FilesUiComputer computer);

    void remove(FilesUiComputer computer);

    void clear(FilesUiComputer computer);


    void include(FilesUiNetwork network);

    void remove(FilesUiNetwork network);

    void clear(FilesUiNetwork network);


    void include(FilesUiNode node);

    void include(FilesUiNode node, ItemNameFilter filter);

    void exclude(FilesUiNode node);

    void exclude(FilesUiNode node, ItemNameFilter filter);

    void remove(FilesUiNode node);

    void remove(FilesUiNode node, ItemNameFilter filter);

    void clear(FilesUiNode node);


    void include(FilesUiItem item);

    void exclude(FilesUiItem item);

    void remove(FilesUiItem item);


    /**
     * The batch filter methods report per-entry outcomes by adding to the caller's succeeded and
     * failed lists.
     */
    void include(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed);

    void exclude(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed);

    void remove(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed);
}
