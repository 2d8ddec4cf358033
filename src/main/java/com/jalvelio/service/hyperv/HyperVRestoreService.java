/*
 * Spring component that plugs Hyper-V into the generic VSS restore service. It gives the display
 * name, finds the Hyper-V backup model in a backup's metadata, and builds a
 * HyperVRestoreScenarioConfiguration from its injected collaborators.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.hyperv.HyperVBackupModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVRestoreService implements VssRestoreService<HyperVBackupModel> {
    private final StringResource strRes;
    private final HyperVMetaLookup metaLookup;
    private final HyperVModelIO modelIO;
    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;
    private final HyperVErrorStateCalculator errorStateCalculator;

    @Autowired
    public HyperVRestoreService(StringResource strRes,
                                HyperVMetaLookup metaLookup,
                                HyperVModelIO modelIO,
                                HyperVPathSupport pathSupport,
                                HyperVVssToolkit vssToolkit,
                                HyperVErrorStateCalculator errorStateCalculator) {
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.modelIO = modelIO;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.errorStateCalculator = errorStateCalculator;
    }

    @Override
    public String getName() {
        return strRes.getString("hyperv.product.name");
    }

    @Override
    public Optional<HyperVBackupModel> findTransferModel(BackupInfo backupInfo) throws IOException {
        // Whether a Hyper-V model exists is decided by the meta lookup on the backup's metadata
        // input; an empty Optional means the backup holds no Hyper-V data for this service.
        return metaLookup.findModel(backupInfo.getMetaInput());
    }

    @Override
    public HyperVRestoreScenarioConfiguration createRestoreConfiguration(HyperVBackupModel backupModel, SelectionModel selectionModel, BackupInfo backupInfo, IssueHandler issueHandler) {
        HyperVTransferModel transferModel = backupModel.getTransferModel();
        // The stored servers and the default-included flag are kept, but the selection is replaced
        // with the caller's restore selection. The configuration therefore works on what the user
        // chose to restore, not on what was chosen at backup time.
        return new HyperVRestoreScenarioConfiguration(
                strRes,
                modelIO,
                pathSupport,
                vssToolkit,
                errorStateCalculator,
                new HyperVBackupModel(
                        new HyperVTransferModel(transferModel.getServers(), selectionModel),
                        backupModel.isDefaultIncluded()
                ),
                backupInfo
        );
    }
}
