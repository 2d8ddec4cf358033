package com.jalvelio.common.vss;

import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * What the component message and issue resolvers share: which components belong to a feature and
 * how a component is named in a message.
 */
final class VssComponentResolverSupport {
    private final Set<UUID> writerClassIds;

    VssComponentResolverSupport(Collection<UUID> writerClassIds) {
        // An immutable copy fixes which writers belong to the feature for the object's lifetime.
        this.writerClassIds = ImmutableSet.copyOf(writerClassIds);
    }

    /**
     * @return whether the component belongs to one of the feature's writers.
     */
    boolean matches(VssWriterComponentId componentId) {
        // Only the writer's class id is compared, so every component of a listed writer class
        // matches.
        return writerClassIds.contains(componentId.getWriterId().getClassId());
    }

    /**
     * The caption of the component on one line, else its name.
     */
    static String caption(VssWriterComponentId componentId) {
        // An empty caption counts as missing, so the message never shows a blank name.
        return componentId.getSingleLineCaption()
                .filter(caption -> !caption.isEmpty())
                .orElse(componentId.getName());
    }

    /**
     * The logical path and name of the component, e.g. "Host\Database", else its name alone.
     */
    static String fullName(VssWriterComponentId componentId) {
        // The path is joined with one backslash: path "Host" and name "Db" give "Host\Db".
        return componentId.getLogicalPath()
                .filter(path -> !path.isEmpty())
                .map(path -> path + "\\" + componentId.getName())
                .orElse(componentId.getName());
    }
}
