package com.jalvelio.ui.tt;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.awt.Color;
import java.util.Optional;

/**
 * An entry shown as a row of the table.
 */
public interface TreeTableUiTableEntry<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
                                       TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>>
        extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry> {

    /**
     * Kind of a row; the declaration order is the sort order of the table, so nodes come first.
     */
    enum TableEntryType {
        NODE,
        ITEM,
        MALWARE,
        DELETED
    }

    /**
     * The path is the last tie-breaker of the name and icon sorts.
     */
    TreePath getPath();

    TableEntryType getTableEntryType();

    TreeUiRule getRule();

    UiText getName();

    UiImage getImage();

    Color getForegroundColor(boolean selected);

    Optional<UiText> getErrorMessage();

    /**
     * The name and icon sorts check this flag before the entry type.
     */
    boolean isDeleted();
}
