/*
 * Holds the components to restore, each Entry pairing a component id with the ids of its sub
 * components, together with the restore services that should handle them. Both classes keep the
 * given references exactly as passed and expose them through getters without copying or validating
 * them. Changes a caller makes to the supplied list or iterables later therefore show through
 * here.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.List;

/**
 * Contains components which should be restored on top of a given sets of restore services.
 */
public class VssComponentRestoreSet {
    public static class Entry {
        private final VssWriterComponentId componentId;

        /**
         * This is kept as the given Iterable, so whether it can be traversed more than once
         * depends on the source.
         */
        private final Iterable<VssWriterComponentId> subComponentIds;

        public Entry(VssWriterComponentId componentId, Iterable<VssWriterComponentId> subComponentIds) {
            this.componentId = componentId;
            this.subComponentIds = subComponentIds;
        }

        public VssWriterComponentId getComponentId() {
            return componentId;
        }

        public Iterable<VssWriterComponentId> getSubComponentIds() {
            return subComponentIds;
        }
    }

    private final Iterable<Entry> components;

    private final List<RestoreVssComponentService> restoreVssComponentServices;

    /**
     * @param components components with their sub component ids
     * @param restoreVssComponentServices restore services to use
     */
    public VssComponentRestoreSet(Iterable<Entry> components,
                                  List<RestoreVssComponentService> restoreVssComponentServices) {
        this.components = components;
        this.restoreVssComponentServices = restoreVssComponentServices;
    }

    public Iterable<Entry> getComponents() {
        return components;
    }

    public List<RestoreVssComponentService> getRestoreVssComponentServices() {
        return restoreVssComponentServices;
    }
}
