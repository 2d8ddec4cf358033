package com.jalvelio.ui.vss.generic;

import com.jalvelio.common.treepath.TreePath;

/**
 * One node of the applications tree: a VSS writer or one of its components, addressed by its
 * selection path.
 */
final class GenericVssUiEntry {
    private final String caption;
    private final TreePath path;
    private final boolean selectable;

    GenericVssUiEntry(String caption, TreePath path, boolean selectable) {
        this.caption = caption;
        this.path = path;
        // Edits and the context menu honour this flag; buildTree always passes true.
        this.selectable = selectable;
    }

    String getCaption() {
        return caption;
    }

    TreePath getPath() {
        return path;
    }

    boolean isSelectable() {
        return selectable;
    }

    @Override
    public String toString() {
        return caption;
    }
}
