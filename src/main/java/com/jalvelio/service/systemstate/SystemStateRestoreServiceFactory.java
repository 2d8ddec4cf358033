/*
 * Spring component that builds system-state restore services. Each `create` call returns a new
 * inner `Impl` with no fields of its own, so all instances share the factory's injected
 * collaborators. `Impl` finds the backup model in a backup's metadata. For each restore it builds
 * a `SystemStateRestoreScenarioConfiguration` from three parts: a rebuilt backup model, a
 * selection model loaded under the system-state selection root at user authority, and a registry
 * created for the given issue handler.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.restore.InterimMountOutputRestoreLocationResolver;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import lombok.val;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
class SystemStateRestoreServiceFactory implements SystemStateRestoreService.Factory {

    private final StringResource strRes;
    private final FileService fileService;
    private final SystemStateMetaLookup metaLookup;
    private final SystemStatePathSupport pathSupport;
    private final SystemStateVssToolkit vssToolkit;
    private final SystemStateModelIO modelIO;
    private final SystemStateErrorStateCalculator errorStateCalculator;

    private final InterimMountOutputRestoreLocationResolver restoreLocationResolver;
    private final SystemStateLastRestoreIdService lastRestoreIdService;
    private final SystemStateRestoreRegistryService restoreRegistryService;

    @Autowired
    SystemStateRestoreServiceFactory(
            StringResource strRes, FileService fileService,
            SystemStateMetaLookup metaLookup,
            SystemStatePathSupport pathSupport, SystemStateVssToolkit vssToolkit,
            SystemStateModelIO modelIO, SystemStateErrorStateCalculator errorStateCalculator,
            InterimMountOutputRestoreLocationResolver restoreLocationResolver,
            SystemStateLastRestoreIdService lastRestoreIdService,
            SystemStateRestoreRegistryService restoreRegistryService
    ) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.metaLookup = metaLookup;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;

        this.restoreLocationResolver = restoreLocationResolver;
        this.lastRestoreIdService = lastRestoreIdService;
        this.restoreRegistryService = restoreRegistryService;
    }

    @Override
    public SystemStateRestoreService create() {
        // A new `Impl` per call; it reads every collaborator from the enclosing factory.
        return new Impl();
    }

    class Impl implements SystemStateRestoreService {

        @Override
        public String getName() {
            return strRes.getString("system.state.product.name");
        }

        @Override
        public Optional<SystemStateBackupModel> findTransferModel(BackupInfo backupInfo) throws IOException {
            // Returns whatever `metaLookup` finds in the backup's metadata input, so an empty
            // Optional means no system-state model is stored there.
            return metaLookup.findModel(backupInfo.getMetaInput());
        }

        @Override
        public VssRestoreScenarioConfiguration createRestoreConfiguration(
                SystemStateBackupModel backupModel, SelectionModel selectionModel,
                BackupInfo backupInfo, IssueHandler issueHandler) {
            val transferModel = backupModel.getTransferModel();
            // A new `SystemStateBackupModel` is built from the given one's transfer model and
            // default-included flag. `restoreRegistryService.create(issueHandler)` yields the
            // per-restore registry that the configuration later commits.
            return new SystemStateRestoreScenarioConfiguration(
                    strRes, fileService,
                    pathSupport, vssToolkit,
                    modelIO, errorStateCalculator,
                    new SystemStateBackupModel(transferModel, backupModel.isDefaultIncluded()),
                    createSelectionModel(selectionModel), backupInfo,
                    restoreLocationResolver, lastRestoreIdService,
                    restoreRegistryService.create(issueHandler)
            );
        }

        private BasicSelectionModel createSelectionModel(SelectionModel selectionModel) {
            val selectionModelEditor = new BasicLayeredSelectionModelEditor();
            // The schema selection is loaded into the User layer of a fresh editor, relative to
            // the system-state selection root. The built model is what `configure` later filters
            // the loaded model by.
            SelectionIO.load(selectionModel, pathSupport.getSelectionRoot(), selectionModelEditor, Authority.User);
            return selectionModelEditor.build();
        }

    }

}
