/*
 * Edits a system state model: it holds a writer list and a layered selection editor, and build()
 * produces a SystemStateModel snapshot of both. Single-path edits go to the User layer, while
 * includeAll and removeAll act on the root path in a chosen layer. forget drops or trims writers
 * using the selection as it stands at the time of the call, and update merges a refreshed writer
 * list into the current one. copy returns a second editor built from copies of both.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStateModelEditor implements VssModelEditor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateModelEditor.class);

    /**
     * Not final: forget and update replace the list with a new immutable one instead of editing it
     * in place.
     */
    private List<Writer> writers;

    private final StringResource strRes;
    private final BasicLayeredSelectionModelEditor modelEditor;
    private final TreePath rootPath;

    SystemStateModelEditor(
            TreePath rootPath,
            StringResource strRes
    ) {
        // Starts with an empty mutable writer list and a fresh selection editor.
        this(rootPath, Lists.newArrayList(), new BasicLayeredSelectionModelEditor(), strRes);
    }

    SystemStateModelEditor(
            TreePath rootPath,
            List<Writer> writers,
            BasicLayeredSelectionModelEditor modelEditor,
            StringResource strRes
    ) {
        this.rootPath = rootPath;
        this.modelEditor = modelEditor;
        this.writers = writers;
        this.strRes = strRes;
    }

    @Override
    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).includeNode(rootPath);
    }

    public void removeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).removeNode(rootPath);
    }

    void include(EntityPath path) {
        modelEditor.getLayerEditor(Authority.User).includeNode(path.toSelectionPath());
    }

    void exclude(EntityPath path) {
        modelEditor.getLayerEditor(Authority.User).excludeNode(path.toSelectionPath());
    }

    void remove(EntityPath path) {
        modelEditor.getLayerEditor(Authority.User).removeNode(path.toSelectionPath());
    }

    void clear(EntityPath path) {
        modelEditor.getLayerEditor(Authority.User).clearNode(path.toSelectionPath());
    }

    void forget(EntityPath path) {
        // Dispatches on the path's type to the WriterPath or ComponentPath overload.
        path.accept(
                new EntityPath.Visitor() {
                    @Override
                    public void visit(WriterPath path) {
                        forget(path);
                    }

                    @Override
                    public void visit(ComponentPath path) {
                        forget(path);
                    }
                }
        );
    }

    private void forget(WriterPath path) {
        forget((writer, selectionModel) -> writer.forget(path));
    }

    public void forget(ComponentPath path) {
        forget((writer, selectionModel) -> writer.forget(selectionModel, path));
    }

    private void forget(BiFunction<Writer, BasicSelectionModel, Optional<Writer>> function) {
        ImmutableList.Builder<Writer> builder = ImmutableList.builder();
        // The selection is built once before the loop, so every writer sees the same snapshot.
        // Writers for which the function returns empty are removed from the list.
        BasicSelectionModel selectionModel = modelEditor.build();

        for (Writer writer : writers) {
            function.apply(writer, selectionModel).ifPresent(builder::add);
        }

        writers = builder.build();
    }

    public boolean hasSelection() {
        return modelEditor.build().hasInclusionRoots();
    }

    public void update(List<Writer> writers) {
        this.writers = mergeWriters(this.writers, writers, modelEditor.build());
    }

    private List<Writer> mergeWriters(
            List<Writer> existingWriters,
            List<Writer> refreshedWriters,
            SelectionModel selectionModel
    ) {
        ImmutableList.Builder<Writer> builder = ImmutableList.builder();

        // Collectors.toMap throws IllegalStateException if two existing writers share a path.
        // Refreshed writers are deduplicated below before their own map is built.
        Map<WriterPath, Writer> existingWriterPathMap = existingWriters.stream()
                .collect(Collectors.toMap(Writer::getPath, Function.identity()));

        // Get a distinct list of writer paths for the case where a writer is registered twice
        List<WriterPath> writerPaths = refreshedWriters.stream()
                .map(Writer::getPath)
                .distinct()
                .collect(Collectors.toList());

        // Now go through the list of writers and check if a path has already been used
        List<Writer> newWriters = refreshedWriters.stream()
                .filter(writer -> {
                    WriterPath writerPath = writer.getPath();
                    if (writerPaths.contains(writerPath)) {
                        writerPaths.remove(writerPath);
                        return true;
                    } else {
                        LOGGER.warn(strRes.format("vss.skipping.duplicate.writer.0", writer.getName()));
                        return false;
                    }
                })
                .collect(Collectors.toList());

        Map<WriterPath, Writer> newWriterPathMap = newWriters.stream()
                .collect(Collectors.toMap(Writer::getPath, Function.identity()));

        // Each existing writer is merged with its refreshed counterpart, or with empty if the
        // refresh no longer has it, and merge decides whether it survives. Order follows the map's
        // iteration, not the original list.
        for (Map.Entry<WriterPath, Writer> entry : existingWriterPathMap.entrySet()) {
            WriterPath writerPath = entry.getKey();
            Writer writer = entry.getValue();
            Optional<Writer> newWriter = Optional.ofNullable(newWriterPathMap.get(writerPath));
            Optional<Writer> mergedWriter = writer.merge(selectionModel, newWriter);
            mergedWriter.ifPresent(builder::add);
        }

        Sets.SetView<WriterPath> writerPathDifference = Sets.difference(newWriterPathMap.keySet(), existingWriterPathMap.keySet());

        // Writers that appear only in the refreshed list are appended after the merged ones.
        for (WriterPath writerPath : writerPathDifference) {
            Writer writer = newWriterPathMap.get(writerPath);
            builder.add(writer);
        }

        return builder.build();
    }

    @Override
    public SystemStateModel build() {
        // Copying matters while writers is still the mutable list from the constructor, so later
        // edits do not reach the built model.
        return new SystemStateModel(ImmutableList.copyOf(writers), modelEditor.build());
    }

    public SystemStateModelEditor copy() {
        // The new editor gets its own copy of the writer list and a selection editor from
        // modelEditor.copy().
        return new SystemStateModelEditor(
                rootPath,
                ImmutableList.copyOf(writers),
                modelEditor.copy(),
                strRes
        );
    }
}
