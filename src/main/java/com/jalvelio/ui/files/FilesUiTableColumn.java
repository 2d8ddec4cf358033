/*
 * Declares the files table column type. The constants give each files column a fixed identifier
 * apart from its localized header. All arguments go unchanged to the base column.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTableColumn;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;

class FilesUiTableColumn extends TreeTableUiTableColumn {
    /**
     * Columns are told apart by these UUIDs, not by header text, which changes with the language.
     */
    static final UUID TYPE_ID = UUID.fromString("2e30390e-01b1-48b5-8d47-9f242b010bae");
    static final UUID SIZE_ID = UUID.fromString("cca9beaa-4796-4086-8265-c57cbbdd6194");
    static final UUID DATE_MODIFIED_ID = UUID.fromString("61be0c11-f8e8-4b75-8bdc-e975619b3241");
    static final UUID DATE_ACCESSED_ID = UUID.fromString("fbeda7dc-5447-4624-a058-22148ddd0223");
    static final UUID STATE_ID = UUID.fromString("78d0116c-7153-4e50-9af4-bd8c14e1736f");

    FilesUiTableColumn(UUID id,
                       String name,
                       boolean fixedWidth,
                       int preferredWidth,
                       Function<SortOrder, Comparator<?>> comparatorFunction,
                       TableCellRenderer cellRenderer) {
        super(id, name, fixedWidth, preferredWidth, comparatorFunction, cellRenderer);
    }
}
