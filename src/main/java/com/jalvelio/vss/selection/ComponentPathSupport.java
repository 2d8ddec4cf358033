/*
 * Builds tree paths that identify VSS writers and their components. A writer path comes from the
 * factory, given the string form of the writer's class id. A component path appends each
 * backslash-separated element of the optional logical path and then the component name. The
 * overloads all funnel into getWriterPath(UUID) and the static getComponentPath, so the path
 * layout is decided in those two methods.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vsstypes.VssWriterId;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Splitter;

import java.util.Optional;
import java.util.UUID;

/**
 * Support class to convert {@link VssWriterComponentId} to unique {@link TreePath}.
 */
public class ComponentPathSupport {

    private final TreePathFactory treePathFactory;

    public ComponentPathSupport(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    /**
     * Writers that share a class id share a path, because only the id's string reaches the
     * factory.
     */
    public TreePath getWriterPath(UUID classId) {
        return treePathFactory.create(classId.toString());
    }

    public TreePath getWriterPath(VssWriterId writer) {
        return getWriterPath(writer.getClassId());
    }

    public TreePath getWriterPath(VssWriterMetadata writer) {
        return getWriterPath(writer.getClassId());
    }

    public TreePath getComponentPath(VssWriterComponentId component) {
        TreePath writerPath = getWriterPath(component.getWriterId());
        return getComponentPath(writerPath, component.getLogicalPath(), component.getName());
    }

    public TreePath getComponentPath(TreePath writerPath, VssWriterMetadataComponent component) {
        return getComponentPath(writerPath, component.getLogicalPath(), component.getName());
    }

    /**
     * Example: logical path "a\b" and name "c" give writerPath/a/b/c, while an absent logical path
     * gives writerPath/c.
     */
    public static TreePath getComponentPath(TreePath path, Optional<String> logicalPath, String componentName) {
        if (logicalPath.isPresent()) {
            // Guava's splitter keeps empty strings here, so a present but empty logical path
            // appends one empty element, and a trailing backslash appends an empty last element.
            for (String element : Splitter.on('\\').split(logicalPath.get())) {
                path = path.append(element);
            }
        }
        // The parameter is reassigned with each appended result, so the returned path carries
        // every logical element before the name.
        return path.append(componentName);
    }
}
