/*
 * Holds one writer instance: its tree path, its metadata, its root component models and a set of
 * component paths. Fields are final. The two filter methods and associate return new instances
 * instead of changing this one, and the filters return empty when no component survives. Component
 * trees are walked either with visitors (getAllComponents, createAllComponentPathSet, accept) or
 * through each component's own findByPath, filterOnSelection, all and associate methods.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vsstypes.VssWriterId;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class VssTreeWriterInstanceModel {
    private final TreePath path;
    private final VssWriterMetadata metadata;
    /**
     * The constructor does not check that this set matches the components. The filters recompute
     * it from the surviving trees, while associate carries it over unchanged.
     */
    private final Set<TreePath> allComponentPaths;
    /**
     * Root component models only; nested components are reached through each root's accept or find
     * methods.
     */
    private final Collection<VssTreeComponentModel> components;

    public VssTreeWriterInstanceModel(TreePath path, VssWriterMetadata metadata, Set<TreePath> allComponentPaths, Collection<VssTreeComponentModel> components) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkNotNull(metadata, "metadata");
        Preconditions.checkNotNull(allComponentPaths, "allComponentPaths");
        Preconditions.checkNotNull(components, "components");

        this.path = path;
        this.metadata = metadata;
        this.allComponentPaths = allComponentPaths;
        this.components = components;
    }

    public TreePath getPath() {
        return path;
    }

    public VssWriterMetadata getMetadata() {
        return metadata;
    }

    public VssWriterId getId() {
        // A new id is built from the metadata on every call.
        return new VssWriterId(metadata);
    }

    public UUID getClassId() {
        return metadata.getClassId();
    }

    public UUID getInstanceId() {
        return metadata.getInstanceId();
    }

    public Set<TreePath> getAllComponentPaths() {
        return allComponentPaths;
    }

    /**
     * Flattens every root's tree into one immutable list by visiting each component model. The
     * order follows the roots and then each root's own traversal.
     */
    public Collection<VssTreeComponentModel> getAllComponents() {
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            component.accept(new VssTreeEntryVisitorAdapter() {
                @Override
                public void visit(VssTreeComponentModel componentModel) {
                    builder.add(componentModel);
                }
            });
        }
        return builder.build();
    }

    public Collection<VssTreeComponentModel> getComponents() {
        return components;
    }

    public VssTreeComponentModel getComponentByPath(TreePath componentPath) {
        Optional<VssTreeComponentModel> result = findComponentByPath(componentPath);
        if (result.isPresent()) return result.get();

        // The missing path is reported joined with '/', unlike the backslash joins used in debug
        // logs elsewhere.
        throw new IllegalStateException("component " + componentPath.getFullPath(Joiner.on('/')) + " not found");
    }

    /**
     * A writer path with an inclusion result of No drops the whole instance at once. Otherwise
     * each root may contribute zero or more filtered components, and the result is empty when none
     * remain.
     */
    Optional<VssTreeWriterInstanceModel> filterOnSelection(SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable) {
        if (selectionModel.isIncluded(new SelectionNode(path)) == InclusionResult.No) {
            return Optional.empty();
        }

        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            component.filterOnSelection(false, false, selectionModel, selectable).forEach(builder::add);
        }

        ImmutableList<VssTreeComponentModel> list = builder.build();
        if (list.isEmpty()) {
            return Optional.empty();
        }

        ImmutableSet<TreePath> allComponentPathSet = createAllComponentPathSet(list);
        return Optional.of(new VssTreeWriterInstanceModel(path, metadata, allComponentPathSet, list));
    }

    /**
     * A component with no associated backup component, or whose success flag is absent, counts as
     * not succeeded.
     */
    private boolean backupSucceededTest(VssTreeComponentModel component) {
        Optional<VssWriterComponent> backupComponent = component.getBackupComponent();
        if (!backupComponent.isPresent()) return false;

        return backupComponent.get().getBackupSucceeded().orElse(false);
    }

    /**
     * Implicitly included components are added whenever their explicit parent succeeded, whatever
     * their own state. Guava's ImmutableSet builder drops repeats, so a component reached from two
     * parents appears once.
     */
    private ImmutableSet<VssTreeComponentModel> getComponentsForWhichBackupSucceeded() {
        ImmutableSet.Builder<VssTreeComponentModel> builder = ImmutableSet.builder();

        for (VssTreeComponentModel componentModel : components) {
            for (VssTreeComponentModel explicitlyIncluded : componentModel.getExplicitlyIncludedComponentsForBackup()) {
                if (!backupSucceededTest(explicitlyIncluded)) continue;

                builder.add(explicitlyIncluded);

                for (VssTreeComponentModel implicitlyIncluded : explicitlyIncluded.getImplicitlyIncludedComponentsForBackup()) {
                    builder.add(implicitlyIncluded);
                }
            }
        }

        return builder.build();
    }

    /**
     * Each root keeps only the components that are members of the success set, through its all
     * method; the instance is dropped when nothing remains.
     */
    Optional<VssTreeWriterInstanceModel> filterOnBackupSucceeded() {
        ImmutableSet<VssTreeComponentModel> set = getComponentsForWhichBackupSucceeded();

        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            component.all(set::contains).forEach(builder::add);
        }

        ImmutableList<VssTreeComponentModel> list = builder.build();
        if (list.isEmpty()) {
            return Optional.empty();
        }

        ImmutableSet<TreePath> allComponentPathSet = createAllComponentPathSet(list);
        return Optional.of(new VssTreeWriterInstanceModel(path, metadata, allComponentPathSet, list));
    }

    /**
     * Visits every component under the given roots and collects their paths; equal paths collapse
     * into one entry.
     */
    private ImmutableSet<TreePath> createAllComponentPathSet(ImmutableList<VssTreeComponentModel> roots) {
        ImmutableSet.Builder<TreePath> set = ImmutableSet.builder();

        VssTreeEntryVisitorAdapter visitor = new VssTreeEntryVisitorAdapter() {
            @Override
            public void visit(VssTreeComponentModel componentModel) {
                set.add(componentModel.getPath());
            }
        };

        for (VssTreeComponentModel model : roots) {
            model.accept(visitor);
        }

        return set.build();
    }

    /**
     * Pre-order walk: the visitor sees this instance before any of its components.
     */
    void accept(VssTreeEntryVisitor visitor) {
        visitor.visit(this);

        for (VssTreeComponentModel component : components) {
            component.accept(visitor);
        }
    }

    public List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup() {
        // The writer id is built once and paired with each explicit component's metadata, in root
        // order.
        VssWriterId writerId = new VssWriterId(metadata);

        ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();
        for (VssTreeComponentModel componentModel : components) {
            componentModel.getExplicitlyIncludedComponentsForBackup().forEach(c -> {
                builder.add(new VssWriterComponentId(writerId, c.getMetadata()));
            });
        }

        return builder.build();
    }

    /**
     * Backup components are matched to tree components by computed path, and each root is rebuilt
     * through its own associate call. The existing component path set is reused rather than
     * recomputed.
     */
    public VssTreeWriterInstanceModel associate(List<VssWriterComponents> componentsList) {
        Map<TreePath, VssWriterComponent> map = createBackupComponentComponentPathMap(componentsList);

        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            builder.add(component.associate(map));
        }

        return new VssTreeWriterInstanceModel(path, metadata, allComponentPaths, builder.build());
    }

    private Map<TreePath, VssWriterComponent> createBackupComponentComponentPathMap(Iterable<VssWriterComponents> backupDocumentComponents) {
        Map<TreePath, VssWriterComponent> map = Maps.newHashMap();
        for (VssWriterComponents writerComponents : backupDocumentComponents) {
            for (VssWriterComponent component : writerComponents.getComponents()) {
                // The component name is read with Optional.get, so a backup component without a
                // name throws NoSuchElementException here.
                TreePath componentPath = ComponentPathSupport.getComponentPath(path, component.getLogicalPath(), component.getComponentName().get());
                // Map.put returns the previous value, so a second backup component that resolves
                // to the same path, even from a different VssWriterComponents entry, throws
                // IllegalStateException.
                Preconditions.checkState(map.put(componentPath, component) == null, "duplicate backup component");
            }
        }

        return map;
    }

    /**
     * Roots are searched in order, and the first root whose findByPath returns a component wins.
     */
    public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath) {
        for (VssTreeComponentModel component : components) {
            Optional<VssTreeComponentModel> result = component.findByPath(componentPath);
            if (result.isPresent()) return result;
        }

        return Optional.empty();
    }
}
