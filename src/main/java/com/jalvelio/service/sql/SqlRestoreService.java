/*
 * Adapts SQL backups to the generic VSS restore service contract as a Spring component. getName
 * yields a localized label. findTransferModel reads the backup's meta input through SqlMetaLookup
 * to obtain an SqlBackupModel. createRestoreConfiguration passes that model, with the selection
 * and issue handler, to a factory. The service keeps no mutable state and delegates all work to
 * its three injected collaborators.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlRestoreService implements VssRestoreService<SqlBackupModel> {

    private final StringResource strRes;
    private final SqlMetaLookup backupModelLookup;
    private final SqlRestoreScenarioConfigurationFactory scenarioConfigurationFactory;

    @Autowired
    SqlRestoreService(
            StringResource strRes,
            SqlMetaLookup backupModelLookup,
            SqlRestoreScenarioConfigurationFactory scenarioConfigurationFactory
    ) {
        this.strRes = strRes;
        this.backupModelLookup = backupModelLookup;
        this.scenarioConfigurationFactory = scenarioConfigurationFactory;
    }

    @Override
    public String getName() {
        return strRes.getString("ui.microsoft.sql.server");
    }

    @Override
    public Optional<SqlBackupModel> findTransferModel(BackupInfo backupInfo)
            throws IOException {
        // Empty when the lookup finds no SQL model in the metadata; any IOException from the
        // lookup propagates unchanged rather than becoming an empty result.
        return backupModelLookup.findModel(backupInfo.getMetaInput());
    }

    @Override
    public VssRestoreScenarioConfiguration createRestoreConfiguration(
            SqlBackupModel backupModel,
            SelectionModel selectionModel,
            BackupInfo backupInfo,
            IssueHandler issueHandler
    ) {
        // The factory takes its arguments in a different order from this method, with the issue
        // handler first and the selection last, so keep the mapping aligned if either signature
        // changes.
        return scenarioConfigurationFactory.createRestoreConfiguration(
                issueHandler, backupInfo, backupModel, selectionModel
        );
    }
}
