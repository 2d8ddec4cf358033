/*
 * Declares the factory that builds SQL restore configurations and provides its Spring
 * implementation. Impl receives the shared services once through constructor injection. On each
 * request it combines them with that restore's backup info, backup model and selection model into
 * a new SqlRestoreScenarioConfiguration.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlPathSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public interface SqlRestoreScenarioConfigurationFactory {

    VssRestoreScenarioConfiguration createRestoreConfiguration(IssueHandler issueHandler,
                                                               BackupInfo backupInfo,
                                                               SqlBackupModel backupModel,
                                                               SelectionModel selectionModel);

    /**
     * Registered as a Spring component, so the container creates it and callers can depend on the
     * interface alone.
     */
    @Component
    class Impl implements SqlRestoreScenarioConfigurationFactory {

        private final StringResource strRes;
        private final SqlPathSupport sqlPathSupport;
        private final SqlModelHelper modelHelper;
        private final SqlErrorStateCalculator errorStateCalculator;

        @Autowired
        public Impl(StringResource strRes,
                    SqlPathSupport sqlPathSupport,
                    SqlModelHelper modelHelper,
                    SqlErrorStateCalculator errorStateCalculator) {
            this.strRes = strRes;
            this.sqlPathSupport = sqlPathSupport;
            this.modelHelper = modelHelper;
            this.errorStateCalculator = errorStateCalculator;
        }

        /**
         * Creates a new configuration on each call; nothing is cached between restores.
         */
        @Override
        public VssRestoreScenarioConfiguration createRestoreConfiguration(IssueHandler issueHandler,
                                                                          BackupInfo backupInfo,
                                                                          SqlBackupModel backupModel,
                                                                          SelectionModel selectionModel) {
            return new SqlRestoreScenarioConfiguration(
                    sqlPathSupport,
                    modelHelper,
                    backupModel,
                    selectionModel,
                    strRes,
                    backupInfo,
                    errorStateCalculator
            );
        }
    }
}
