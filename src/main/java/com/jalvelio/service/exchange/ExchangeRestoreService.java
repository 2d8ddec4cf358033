/*
 * Connects Exchange to the generic VSS restore flow. findTransferModel reads the stored Exchange
 * model from the backup's metadata, and createRestoreConfiguration joins it with the restore-time
 * selection into an ExchangeRestoreScenarioConfiguration that receives the collaborators this
 * service was built with.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

public class ExchangeRestoreService implements VssRestoreService<ExchangeBackupModel> {

    private final StringResource strRes;
    private final ExchangeMetaLookup metaLookup;
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModelIO modelIO;
    private final ExchangeErrorStateCalculator errorStateCalculator;

    public ExchangeRestoreService(StringResource strRes, ExchangeMetaLookup metaLookup, ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit, ExchangeModelIO modelIO, ExchangeErrorStateCalculator errorStateCalculator) {
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;
    }

    @Override
    public String getName() {
        return strRes.getString("exchange.product.name");
    }

    @Override
    public Optional<ExchangeBackupModel> findTransferModel(BackupInfo backupInfo) throws IOException {
        // Passes the backup's metadata input to the meta lookup; its Optional result and any
        // IOException pass through unchanged.
        return metaLookup.findModel(backupInfo.getMetaInput());
    }

    @Override
    public ExchangeRestoreScenarioConfiguration createRestoreConfiguration(ExchangeBackupModel backupModel, SelectionModel selectionModel, BackupInfo backupInfo, IssueHandler issueHandler) {
        // The backup's stored selection is replaced: a new transfer model keeps the host name and
        // servers but takes the selection passed in, and the default-inclusion flag is copied from
        // the original backup model.
        ExchangeTransferModel transferModel = backupModel.getTransferModel();
        return new ExchangeRestoreScenarioConfiguration(
                strRes, pathSupport, vssToolkit, modelIO, errorStateCalculator, new ExchangeBackupModel(
                new ExchangeTransferModel(
                        transferModel.getHostName(),
                        transferModel.getServers(),
                        selectionModel),
                backupModel.isDefaultIncluded()), backupInfo);
    }

}
