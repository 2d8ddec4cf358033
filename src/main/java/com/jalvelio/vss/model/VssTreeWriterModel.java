/*
 * Groups all instances of one writer class, keyed by instance id, and passes each operation to
 * every instance. Filters keep only the instances that return a result. Associate splits the
 * backup-document components by instance id before handing each group to its instance. Lookups
 * stop at the first instance that finds the component. The constructor rejects an empty instance
 * map, which is why the filters return Optional.empty instead of an empty model.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class VssTreeWriterModel {
    private final UUID classId;
    /**
     * Must be non-empty. Iteration order here sets the order used by the visitor, by the
     * explicit-component list and by findComponentByPath.
     */
    private final Map<UUID, VssTreeWriterInstanceModel> instances;

    public VssTreeWriterModel(UUID classId, Map<UUID, VssTreeWriterInstanceModel> instances) {
        Preconditions.checkNotNull(classId, "classId");
        Preconditions.checkNotNull(instances, "instances");
        Preconditions.checkArgument(!instances.isEmpty(), "instances empty");

        this.classId = classId;
        this.instances = instances;
    }

    public UUID getClassId() {
        return classId;
    }

    public Set<UUID> getInstanceIds() {
        return instances.keySet();
    }

    public Collection<VssTreeWriterInstanceModel> getInstances() {
        return instances.values();
    }

    public VssTreeWriterInstanceModel getInstanceById(UUID instanceId) {
        // An unknown instance id throws IllegalStateException, with the class id and the instance
        // id in the message.
        Preconditions.checkState(instances.containsKey(instanceId), "writer %s with instance id %s not found", classId, instanceId);
        return instances.get(instanceId);
    }

    public Optional<VssTreeWriterModel> filterOnSelection(SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable) {
        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            // Surviving instances are keyed again by their own metadata instance id, not by the
            // original map key; two instances reporting the same id would make the ImmutableMap
            // build throw.
            instanceModel.filterOnSelection(selectionModel, selectable)
                    .ifPresent(m -> builder.put(m.getInstanceId(), m))
            ;
        }

        ImmutableMap<UUID, VssTreeWriterInstanceModel> map = builder.build();
        // An empty map is turned into Optional.empty, because the constructor would reject it.
        return map.isEmpty() ? Optional.empty() : Optional.of(new VssTreeWriterModel(classId, map));
    }

    public Optional<VssTreeWriterModel> filterOnBackupSucceeded() {
        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            instanceModel.filterOnBackupSucceeded().ifPresent(m -> builder.put(m.getInstanceId(), m));
        }

        ImmutableMap<UUID, VssTreeWriterInstanceModel> map = builder.build();
        return map.isEmpty() ? Optional.empty() : Optional.of(new VssTreeWriterModel(classId, map));
    }

    /**
     * Pre-order walk: the writer model first, then each instance and its components.
     */
    public void accept(VssTreeEntryVisitor visitor) {
        visitor.visit(this);

        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            instanceModel.accept(visitor);
        }
    }

    public List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup() {
        ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            builder.addAll(instanceModel.getExplicitlyIncludedComponentsForBackup());
        }

        return builder.build();
    }

    /**
     * Instances with no matching group are copied over unchanged, and groups whose instance id
     * matches no instance are ignored. For example, groups for ids A and C against instances A and
     * B re-associate only A and keep B as it was.
     */
    public VssTreeWriterModel associate(List<VssWriterComponents> backupDocumentComponents) {
        Map<UUID, List<VssWriterComponents>> groups = groupBackupComponentsByWriterInstanceId(backupDocumentComponents);

        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (Map.Entry<UUID, VssTreeWriterInstanceModel> entry : instances.entrySet()) {
            UUID instanceId = entry.getKey();
            VssTreeWriterInstanceModel instanceModel = entry.getValue();

            if (groups.containsKey(instanceId)) {
                List<VssWriterComponents> components = groups.get(instanceId);
                builder.put(instanceId, instanceModel.associate(components));
                continue;
            }

            builder.put(instanceId, instanceModel);
        }

        return new VssTreeWriterModel(classId, builder.build());
    }

    /**
     * Each instance id gets a list created on first sight, and later entries are appended. For
     * example, components for A, B and then A again give A with the first and third entries, and B
     * with the second.
     */
    private Map<UUID, List<VssWriterComponents>> groupBackupComponentsByWriterInstanceId(Iterable<VssWriterComponents> backupDocumentComponents) {
        Map<UUID, List<VssWriterComponents>> groups = Maps.newHashMap();
        for (VssWriterComponents writerComponents : backupDocumentComponents) {
            UUID instanceId = writerComponents.getWriterId().getInstanceId();
            groups.compute(
                    instanceId,
                    (id, writerComponentsList) -> {
                        if (writerComponentsList == null) {
                            writerComponentsList = Lists.newArrayList();
                        }
                        writerComponentsList.add(writerComponents);
                        return writerComponentsList;
                    }
            );
        }

        return groups;
    }

    /**
     * Instances are searched in map iteration order, and the first component found is returned.
     */
    public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath) {
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            Optional<VssTreeComponentModel> componentModel = instanceModel.findComponentByPath(componentPath);
            if (componentModel.isPresent()) return componentModel;
        }

        return Optional.empty();
    }
}
