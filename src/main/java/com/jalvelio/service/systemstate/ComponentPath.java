/*
 * Identifies a component by its writer path plus a logical path beneath it, and builds the
 * combined tree path once, in the constructor. Selection, the Visitor and equality all use that
 * combined path.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;

import java.util.Objects;

public class ComponentPath implements EntityPath {

    private final WriterPath writerPath;
    private final TreePath logicalPath;
    private final TreePath treePath;

    ComponentPath(
            WriterPath writerPath,
            TreePath logicalPath
    ) {
        this.writerPath = writerPath;
        this.logicalPath = logicalPath;
        // The writer's selection path extended by the logical path; since it is computed once, the
        // fields it depends on are final.
        treePath = writerPath
                .toSelectionPath()
                .append(logicalPath);
    }

    public String getName() {
        return logicalPath.getDisplayName();
    }

    public WriterPath getWriterPath() {
        return writerPath;
    }

    public TreePath getLogicalPath() {
        return logicalPath;
    }

    @Override
    public TreePath toSelectionPath() {
        return treePath;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns the same path as toSelectionPath.
     */
    public TreePath toVssPath() {
        return treePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComponentPath that = (ComponentPath) o;
        // Only the combined tree path counts for equality and hash.
        return Objects.equals(treePath, that.treePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(treePath);
    }
}
