/*
 * Pairs a writer list with a selection model describing system state. Operations that change the
 * writers (transform, filterSelected) return a new model through writers(), which keeps the same
 * selection model. Lookups walk the writer list in order and return the first match.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class SystemStateModel implements VssModel {

    private final List<Writer> writers;
    private final BasicSelectionModel selectionModel;

    SystemStateModel(
            List<Writer> writers,
            BasicSelectionModel selectionModel
    ) {
        this.writers = writers;
        this.selectionModel = selectionModel;
    }

    public List<Writer> getWriters() {
        return writers;
    }

    public BasicSelectionModel getSelectionModel() {
        return selectionModel;
    }

    SystemStateModel writers(List<Writer> writers) {
        return new SystemStateModel(writers, selectionModel);
    }

    public SystemStateModel transform(SystemStateEntityTransform transform) {
        ImmutableList.Builder<Writer> builder = ImmutableList.builder();

        for (Writer writer : writers) {
            // Writers for which the transform returns empty are dropped, and the rest keep their
            // order.
            writer.transform(transform).ifPresent(builder::add);
        }

        return writers(builder.build());
    }

    public Optional<Writer> findForPath(WriterPath path) {
        for (Writer writer : writers) {
            if (writer.getPath().equals(path)) {
                return Optional.of(writer);
            }
        }

        return Optional.empty();
    }

    public Optional<Component> findForPath(ComponentPath path) {
        for (Writer writer : writers) {
            // Only the first writer whose path is an ancestor is searched. If that writer lacks
            // the component, the result is empty even if a later writer would match.
            if (writer.getPath().isAncestorOf(path)) {
                return writer.findByPath(path);
            }
        }

        return Optional.empty();
    }

    public boolean isSelectionEmpty() {
        return !getSelectionModel().hasInclusionRoots();
    }

    public SystemStateModel filterSelected(BasicSelectionModel selectionModel) {
        ImmutableList.Builder<Writer> builder = ImmutableList.builder();

        for (Writer writer : writers) {
            // Filters by the selection passed in, not this model's own. Writers with any result
            // other than No are kept, and the returned model keeps the original selection.
            if (selectionModel.isIncluded(writer.getPath().toSelectionNode()) == InclusionResult.No) {
                continue;
            }

            builder.add(writer);
        }

        return writers(builder.build());
    }

}
