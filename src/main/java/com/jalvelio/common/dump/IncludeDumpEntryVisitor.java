package com.jalvelio.common.dump;

import com.jalvelio.disk.StorageSystem;
import com.jalvelio.selection.StandardSelectionEditor;
import com.google.common.base.Preconditions;

/**
 * Includes dump entries in a selection layer: a file as an item, a directory as a node with its
 * subtree. The volume of each entry is registered first, as {@link IncludeDumpEntryVolumeVisitor}
 * does, so an included network path can be read.
 */
public class IncludeDumpEntryVisitor extends IncludeDumpEntryVolumeVisitor {

    private final StandardSelectionEditor editor;

    public IncludeDumpEntryVisitor(StorageSystem storageSystem, StandardSelectionEditor editor) {
        super(storageSystem);
        this.editor = Preconditions.checkNotNull(editor, "editor");
    }

    @Override
    public void visit(DumpItem item) {
        // Registers the volume first, so a network share is known to the storage system before the
        // selection names a path on it.
        super.visit(item);
        editor.includeItem(item.getPath());
    }

    @Override
    public void visit(DumpNode node) {
        super.visit(node);
        // Includes the directory with its whole subtree, not just the directory entry.
        editor.includeNode(node.getPath());
    }
}
