/*
 * Marks which components of a system state model failed in a given backup. Each writer is matched
 * by class id against the backup's VSS tree. For a match, the backup info of its components is
 * gathered by component path across all writer instances; with no match, an empty map is used.
 * Every writer is then rewritten through Writer.transform with a transform that leaves the writer
 * as is and sets each component's error. Writers for which the transform yields empty are dropped,
 * and the survivors replace the model's writer list.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
class SystemStateErrorStateCalculator implements VssErrorStateCalculator<SystemStateModel> {

    private final SystemStatePathSupport pathSupport;

    @Autowired
    public SystemStateErrorStateCalculator(SystemStatePathSupport pathSupport) {
        this.pathSupport = pathSupport;
    }

    @Override
    public SystemStateModel calculate(SystemStateModel inputModel, VssTreeModel backupTreeModel) {
        // This collects only writers whose transform produced a value, in input order.
        List<Writer> result = Lists.newArrayList();
        for (Writer writer : inputModel.getWriters()) {
            // Writers are matched by class id, so all instances with that id in the backup tree
            // feed one map.
            Optional<VssTreeWriterModel> writerOptional = backupTreeModel.findWriterById(writer.getClassId());
            if (writerOptional.isPresent()) {
                errorState(writer, writerOptional.get()).ifPresent(result::add);
            } else {
                allOffline(writer).ifPresent(result::add);
            }
        }
        return inputModel.writers(result);
    }

    /**
     * Components with no backup info are left out of the map and so end up marked BACKUP_FAILED.
     * If two instances give the same component path, the later put wins.
     */
    private Optional<Writer> errorState(Writer inputModel, VssTreeWriterModel writerModel) {
        Map<ComponentPath, VssWriterComponent> components = Maps.newHashMap();
        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            // The instance path is turned into a writer path, so components of different instances
            // get distinct keys when their instance paths differ.
            WriterPath writerPath = pathSupport.getWriterPath(instanceModel.getPath());
            for (VssTreeComponentModel componentModel : instanceModel.getComponents()) {
                if (!componentModel.getBackupComponent().isPresent()) {
                    continue;
                }

                components.put(
                        writerPath.append(componentModel),
                        componentModel.getBackupComponent().get()
                );
            }
        }
        return inputModel.transform(new ErrorStateSystemStateEntityTransform(components));
    }

    /**
     * With an empty map, every component not already OFFLINE is marked BACKUP_FAILED.
     */
    private Optional<Writer> allOffline(Writer inputModel) {
        return inputModel.transform(new ErrorStateSystemStateEntityTransform(Collections.emptyMap()));
    }

    /**
     * Writers pass through unchanged, and components are never dropped; only their error field is
     * rewritten.
     */
    private static class ErrorStateSystemStateEntityTransform implements SystemStateEntityTransform {

        private final Map<ComponentPath, VssWriterComponent> components;

        /**
         * The map is kept by reference and only read.
         */
        ErrorStateSystemStateEntityTransform(Map<ComponentPath, VssWriterComponent> components) {
            this.components = components;
        }

        @Override
        public Optional<Writer> apply(Writer writer) {
            return Optional.of(writer);
        }

        @Override
        public Optional<Component> apply(Component component) {
            return Optional.of(applyImpl(component));
        }

        private Component applyImpl(Component component) {
            // offline components keep their error
            if (component.getError().isPresent() && component.getError().get() == Component.Error.OFFLINE) {
                return component;
            }

            // a component counts as backed up only if its backup info reports success
            VssWriterComponent c = components.get(component.getPath());
            // For example, if the map holds the component's path with backupSucceeded =
            // Optional.of(true), the error is cleared. If the entry is missing, or holds false or
            // an empty value, the result is BACKUP_FAILED.
            if (c != null && c.getBackupSucceeded().orElse(false)) {
                // This also clears any earlier non-OFFLINE error the component carried.
                return component.error(Optional.empty());
            }
            else {
                return component.error(Optional.of(Component.Error.BACKUP_FAILED));
            }
        }
    }
}
