/*
 * Turns system-state transfer models into UI objects. It rebuilds a selection model from a
 * transfer model's stored selection, and builds one UI writer per transfer writer, sorted by
 * caption. Each writer is tagged with at most one UI error, chosen from its component and writer
 * errors. The tree path factory supplies root and writer paths, and every writer built in one call
 * shares the same images and selection-state model.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.ComponentTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.systemstate.WriterTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStateUiModelIO {

    private final TreePathFactory treePathFactory;
    private final SystemStateUiImages images;

    @Autowired
    SystemStateUiModelIO(TreePathFactory treePathFactory, SystemStateUiImages images) {
        this.treePathFactory = treePathFactory;
        this.images = images;
    }

    /**
     * Returns the negated result of hasInclusionRoots, so true means the loaded selection has no
     * inclusion roots.
     */
    public boolean isEmpty(SystemStateTransferModel transferModel) {
        return !getBasicSelectionModel(transferModel).hasInclusionRoots();
    }

    /**
     * Replays the stored selection into a fresh layered editor, rooted at the empty path and
     * applied with User authority, then returns the built result; each call starts from a new
     * editor, so nothing carries over between calls.
     */
    public BasicSelectionModel getBasicSelectionModel(SystemStateTransferModel transferModel) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath emptyPath = treePathFactory.create();
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
        return editor.build();
    }

    /**
     * Each writer is converted on its own and then ordered by caption using natural String order,
     * which is case-sensitive; an empty input list yields an empty list.
     */
    public List<SystemStateUiWriter> loadSortedWriters(SystemStateUiSelectionStateModel stateModel, List<WriterTransferModel> writers) {
        return writers.stream()
                .map(w -> loadWriter(stateModel, w))
                .sorted(Comparator.comparing(SystemStateUiWriter::getCaption))
                .collect(Collectors.toList());
    }

    private SystemStateUiWriter loadWriter(SystemStateUiSelectionStateModel stateModel, WriterTransferModel writer) {
        for (ComponentTransferModel componentModel : writer.getComponents()) {
            Optional<ComponentTransferModel.Error> error = componentModel.getError();
            if (error.isPresent()) {
                switch (error.get()) {
                    default:
                        break;
                }
            }
        }

        // The writer's path string becomes a tree path, and its errors are reduced to a single
        // optional UI error by translateWriterError.
        return new SystemStateUiWriter(treePathFactory.create(writer.getPath()), writer.getName(), stateModel, images,
                translateWriterError(writer));
    }

    /**
     * Picks one error by a fixed precedence: BACKUP_FAILED on any component beats OFFLINE on any
     * component, which beats the writer's own error. Each loop scans every component before the
     * next loop starts, so components [OFFLINE, BACKUP_FAILED] give BACKUP_FAILED, not OFFLINE.
     */
    private Optional<SystemStateUiWriter.Error> translateWriterError(WriterTransferModel writer) {
        for (ComponentTransferModel componentModel : writer.getComponents()) {
            final Optional<ComponentTransferModel.Error> error = componentModel.getError();
            if (error.isPresent()) {
                switch (error.get()) {
                    case BACKUP_FAILED:
                        return Optional.of(SystemStateUiWriter.Error.BACKUP_FAILED);
                    default:
                        break;
                }
            }
        }

        for (ComponentTransferModel componentModel : writer.getComponents()) {
            Optional<ComponentTransferModel.Error> error = componentModel.getError();
            if (error.isPresent()) {
                switch (error.get()) {
                    case OFFLINE:
                        return Optional.of(SystemStateUiWriter.Error.OFFLINE);
                    default:
                        break;
                }
            }
        }

        // Reached only when no component reported BACKUP_FAILED or OFFLINE; a writer-level OFFLINE
        // maps to OFFLINE and every other writer-level error collapses to UNKNOWN.
        Optional<WriterTransferModel.Error> error = writer.getError();
        if (error.isPresent()) {
            switch (error.get()) {
                case OFFLINE: return Optional.of(SystemStateUiWriter.Error.OFFLINE);
                default: return Optional.of(SystemStateUiWriter.Error.UNKNOWN);
            }
        }

        // No error on the writer or on any of its components means the writer is built without an
        // error.
        return Optional.empty();
    }
}
