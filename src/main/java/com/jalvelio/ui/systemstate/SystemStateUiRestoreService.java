/*
 * Builds the tree model for a backup being restored and answers the restore controller's questions
 * about it. getBackupModel creates a fresh layered selection editor and links it to a new
 * selection-state model that uses the clear-only include strategy. It keeps the editor in a field
 * and returns a root holding the backup's writers. getSelectionModel and
 * anyRestorableWriterSelected then read that editor. getOptions reads the host status and must run
 * off the UI thread.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.host.HostUiService;
import com.jalvelio.ui.model.IncludeAllStrategy;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SystemStateUiRestoreService {

    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;
    private final SystemStateUiImages systemStateUiImages;
    private final SystemStateUiModelIO modelIO;
    private final HostUiService hostUiService;

    /**
     * Replaced on every getBackupModel call; getSelectionModel needs getBackupModel to have run
     * first.
     */
    private BasicLayeredSelectionModelEditor editor;

    @Autowired
    SystemStateUiRestoreService(
            UiPreconditions uiPreconditions,
            TreePathFactory treePathFactory,
            SystemStateUiImages systemStateUiImages,
            SystemStateUiModelIO modelIO,
            HostUiService hostUiService
    ) {
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
        this.systemStateUiImages = systemStateUiImages;
        this.modelIO = modelIO;
        this.hostUiService = hostUiService;
    }

    public SystemStateUiRoot getBackupModel(BackupInfo backupInfo, BackupInfoExtended dataModel) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        SystemStateUiSelectionStateModel stateModel = new SystemStateUiSelectionStateModel(treePathFactory.create(), IncludeAllStrategy.clearOnlyStrategy);
        stateModel.setEditor(editor);
        this.editor = editor;

        // The root is read-only when the backup says so, which makes the controller drop all
        // edits.
        return getSystemUiRoot(stateModel, dataModel, backupInfo.isReadOnly());
    }

    private SystemStateUiRoot getSystemUiRoot(SystemStateUiSelectionStateModel stateModel,
            BackupInfoExtended dataModel, boolean readOnly) {
        // A backup without system-state data yields a root with no writers.
        return new SystemStateUiRoot(treePathFactory.create(), systemStateUiImages, stateModel, readOnly,
                dataModel.getSystemState()
                        .map(model -> modelIO.loadSortedWriters(stateModel, model.getWriters()))
                        .orElseGet(Collections::emptyList));
    }

    /**
     * Writers with any error are skipped as not restorable; the first remaining writer whose path
     * the selection reports as InclusionResult.Yes returns true, and an empty list returns false.
     */
    boolean anyRestorableWriterSelected(List<SystemStateUiWriter> writers) {
        BasicSelectionModel selectionModel = getSelectionModel();
        for (SystemStateUiWriter writer : writers) {
            if (writer.getError().isPresent()) {
                continue;
            }

            if (selectionModel.isIncluded(new SelectionNode(writer.getPath())) == InclusionResult.Yes) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the editor stored by the most recent getBackupModel call, so the result follows edits
     * made through that backup's tree.
     */
    public BasicSelectionModel getSelectionModel() {
        return editor.build();
    }

    Options getOptions() {
        // Throws if called on the UI thread, which is why the controller calls it through the
        // async request service.
        uiPreconditions.checkBackgroundThread();

        return new Options(hostUiService.getStatus().isRebootRequired());
    }

    /**
     * Holds restore-related host options as an immutable value; it contains only whether a reboot
     * is pending.
     */
    static class Options {
        private final boolean rebootRequired;

        Options(boolean rebootRequired) {
            this.rebootRequired = rebootRequired;
        }

        boolean isRebootRequired() {
            return rebootRequired;
        }
    }
}
