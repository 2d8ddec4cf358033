/*
 * Describes what a row of the files table must supply: optional dates and size, localized type and
 * state text, a tooltip, and visitor dispatch. It also satisfies the entry contracts of the shared
 * date, icon, name and size renderers.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.tt.TreeTableUiTableColumnDateRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableColumnIconRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableColumnNameRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableColumnSizeRenderer;
import com.jalvelio.ui.tt.TreeTableUiTableEntry;

import java.util.OptionalLong;

interface FilesUiTableEntry extends FilesUiEntry,
        TreeTableUiTableEntry<FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>,
        TreeTableUiTableColumnDateRenderer.TableEntry,
        TreeTableUiTableColumnIconRenderer.TableEntry,
        TreeTableUiTableColumnNameRenderer.TableEntry,
        TreeTableUiTableColumnSizeRenderer.TableEntry {

    /**
     * An empty OptionalLong means the value is unknown. The date column sorts empty dates last,
     * while the size column treats an empty size as 0.
     */
    OptionalLong getLastModified();
    OptionalLong getLastAccessed();
    OptionalLong getSize();
    UiText getTypeInfo();
    UiText getStateInfo();

    UiText getToolTipText();

    void accept(FilesUiTableEntryVisitor visitor);
}
