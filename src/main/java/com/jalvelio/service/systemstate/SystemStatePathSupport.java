/*
 * Converts tree paths into writer or component paths. The first element names the writer, and any
 * further elements form the component's logical path.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import java.util.Optional;
import java.util.UUID;

@org.springframework.stereotype.Component
class SystemStatePathSupport {

    private final TreePathFactory treePathFactory = new TreePathFactory(false);

    /**
     * Example: a one-element path [w] becomes a WriterPath, and [w, a] becomes a ComponentPath
     * with writer [w]. An empty path falls through to getWriterPath and throws.
     */
    EntityPath parseDomainPath(TreePath path) {
        if (path.getElementCount() > 1) {
            Optional<ComponentPath> componentPath = getComponentPath(path);
            if (componentPath.isPresent()) {
                return componentPath.get();
            }
        }
        return getWriterPath(path);
    }

    TreePath getSelectionRoot() {
        return treePathFactory.create();
    }

    /**
     * The class id's string form becomes the single path element.
     */
    public WriterPath getWriterPath(UUID classId) {
        return getWriterPath(treePathFactory.create(classId.toString()));
    }

    WriterPath getWriterPath(String[] path) {
        return getWriterPath(treePathFactory.create(path));
    }

    /**
     * Any element count other than exactly one is rejected with IllegalArgumentException.
     */
    WriterPath getWriterPath(TreePath path) {
        if (path.getElementCount() != 1) {
            throw new IllegalArgumentException("invalid writer path");
        }
        return new WriterPath(path);
    }

    /**
     * Returns empty when nothing follows the first element; otherwise path.getRoot() is used as
     * the writer, which getWriterPath requires to be a single element.
     */
    Optional<ComponentPath> getComponentPath(TreePath path) {
        TreePath logicalPath = path.skip(1);
        if (logicalPath.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ComponentPath(getWriterPath(path.getRoot()), logicalPath));
    }

}
