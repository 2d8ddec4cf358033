/*
 * Holds one writer node of a system-state tree: a name, a path, an optional error and a list of
 * components whose paths must lie under the writer's path. The components and error methods return
 * new Writer objects instead of changing fields. merge reconciles this older snapshot with a
 * freshly observed one against a SelectionModel: components seen in both are merged one by one,
 * components new in the fresh snapshot are appended, and missing components or a missing writer
 * are marked OFFLINE or dropped, depending on how the selection includes the writer. transform and
 * forget rebuild or prune the component list in the same copying style.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Writer {
    public enum Error {
        OFFLINE,
        ;
    }
    
    private final String name;
    private final WriterPath path;
    private final Optional<Error> error;
    private final List<Component> components;

    /**
     * Package-private; throws IllegalStateException if any component's path is not below this
     * writer's path. The list reference is stored as given, so the caller's list becomes this
     * writer's component list.
     */
    Writer(String name, WriterPath path, @Nonnull List<Component> components, Optional<Error> error) {
        for (final var component : components) {
            Preconditions.checkState(
                    path.isAncestorOf(component.getPath()),
                    "invalid component");
        }
        
        this.name = name;
        this.path = path;
        this.components = components;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates to WriterPath, which parses the path's name as a UUID and throws if the name is
     * not in that form.
     */
    public UUID getClassId() {
        return path.getClassId();
    }

    public WriterPath getPath() {
        return path;
    }

    public Optional<Error> getError() {
        return error;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * Runs the same ancestor check as the constructor and returns a copy with the new list and the
     * same name, path and error.
     */
    public Writer components(@Nonnull List<Component> components) {
        for (final var component :  components) {
            Preconditions.checkState(
                    path.isAncestorOf(component.getPath()),
                    "invalid component");
        }
        
        return new Writer(name, path, components, error);
    }

    public Writer error(Optional<Error> error) {
        return new Writer(name, path, components, error);
    }
    
    /**
     * Used by merge to decide whether to keep a writer missing from the fresh snapshot when it is
     * not directly included.
     */
    private boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    /**
     * Each component goes through transform; any mapped to empty is dropped. The writer rebuilt
     * from the survivors is then passed to transform, which may remove it by returning empty.
     */
    public Optional<Writer> transform(SystemStateEntityTransform transform) {
        final var newComponents = ImmutableList.<Component>builder();
        components.stream()
                .map(transform::apply)
                .forEach(component -> component.ifPresent(newComponents::add));
        return transform.apply(components(newComponents.build()));
    }

    /**
     * Linear scan by path. The list doesn't enforce unique paths, so two matches throw
     * IllegalStateException rather than picking one.
     */
    public Optional<Component> findByPath(ComponentPath path) {
        final var components = this.components.stream()
                .filter(component -> component.getPath().equals(path))
                .toList();
        
        if (components.isEmpty()) {
            return Optional.empty();
        }
        
        Preconditions.checkState(components.size() == 1, "duplicate system state components");
        return Optional.of(components.get(0));
    }

    /**
     * If the fresh writer is present, it delegates to the three-argument merge. If it is absent
     * there are three cases: directly included keeps the writer with it and every component marked
     * OFFLINE; otherwise any selection state keeps it through merge with an empty snapshot, which
     * marks it OFFLINE and lets each component decide; no selection state drops it.
     */
    public Optional<Writer> merge(SelectionModel selectionModel, Optional<Writer> writer) {
        if (writer.isPresent()) {
            return Optional.of(
                this.merge(
                        selectionModel,
                        writer,
                        selectionModel.isDirectlyIncluded(path.toSelectionNode())));
        } else {
            if (selectionModel.isDirectlyIncluded(path.toSelectionNode())) {
                return Optional.of(
                    this.error(Optional.of(Error.OFFLINE))
                        .components(
                            ImmutableList.copyOf(
                                this.components.stream()
                                    .map(db -> db.error(Optional.of(Component.Error.OFFLINE)))
                                    .toList())));
            } else if (hasSelection(selectionModel)) {
                return Optional.of(this.merge(selectionModel, Optional.empty(), false));
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * writerDirectlyIncluded controls what happens to components missing from the fresh snapshot:
     * true marks them OFFLINE, false leaves each to Component.merge, which may drop it.
     */
    public Writer merge(SelectionModel selectionModel, Optional<Writer> writer, boolean writerDirectlyIncluded) {
        final var newComponents = ImmutableList.<Component>builder();

        // Collectors.toMap throws IllegalStateException on duplicate component paths. The result
        // list is built from map iteration, so its order need not match the original list.
        final Map<ComponentPath, Component> oldComponentPathMap = this.components.stream()
                .collect(Collectors.toMap(Component::getPath, Function.identity()));

        final Map<ComponentPath, Component> newComponentPathMap = 
                writer.map(db -> 
                            db.components.stream()
                                    .collect(Collectors.toMap(Component::getPath, Function.identity())))
                        .orElse(Collections.emptyMap());

        for (Map.Entry<ComponentPath, Component> e : oldComponentPathMap.entrySet()) {
            final var writerPath = e.getKey();
            final var oldComponent = e.getValue();
            final Optional<Component> newComponent = Optional.ofNullable(newComponentPathMap.get(writerPath));

            // Example: old snapshot has components A and B, fresh snapshot has only A, and the
            // writer is directly included. A is merged with its fresh counterpart, and B is kept
            // as an OFFLINE copy.
            if (writerDirectlyIncluded && !newComponent.isPresent()) {
                newComponents.add(oldComponent.error(Optional.of(Component.Error.OFFLINE)));
            } else {
                oldComponent.merge(selectionModel, newComponent).ifPresent(newComponents::add);
            }
        }

        // Components present only in the fresh snapshot are added as they are, without a
        // per-component merge.
        for (var writerPath: Sets.difference(newComponentPathMap.keySet(), oldComponentPathMap.keySet())) {
            newComponents.add(newComponentPathMap.get(writerPath));
        }

        if (writer.isPresent()) {
            // A fresh writer wins for name, path and components-owner, and its error is cleared.
            // The components call re-checks the ancestor rule against the fresh writer's path.
            return writer.get().components(newComponents.build()).error(Optional.empty());
        } else {
            // With no fresh snapshot the old writer is kept, marked OFFLINE.
            return this.components(newComponents.build()).error(Optional.of(Error.OFFLINE));
        }
    }

    /**
     * Removes this writer only when the given path equals its own; any other path leaves it
     * unchanged.
     */
    public Optional<Writer> forget(WriterPath path) {
        return this.path.equals(path) ? Optional.empty() : Optional.of(this);
    }

    public Optional<Writer> forget(BasicSelectionModel selectionModel, ComponentPath path) {
        // Each component decides through Component.forget whether it is removed.
        return forget(selectionModel, c -> c.forget(path));
    }

    private Optional<Writer> forget(
            BasicSelectionModel selectionModel, Function<Component, Optional<Component>> function) {
        final var filteredComponents = components.stream()
                .map(function)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        final var filteredWriter = components(filteredComponents);
        // An emptied writer is dropped unless the selection directly includes its node; a writer
        // that still has components is always kept.
        return filteredComponents.isEmpty() 
                && !selectionModel.isDirectlyIncluded(new SelectionNode(path.toSelectionPath())) 
                ? Optional.empty() 
                : Optional.of(filteredWriter);
    }
}
