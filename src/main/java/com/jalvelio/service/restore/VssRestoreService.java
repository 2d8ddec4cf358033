/*
 * Describes one kind of VSS restore: its name, a lookup of its transfer model of type T in a
 * backup, and the scenario configuration built from that model and a selection.
 */
package com.jalvelio.service.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;

import java.io.IOException;
import java.util.Optional;

public interface VssRestoreService<T> {

    String getName();

    Optional<T> findTransferModel(BackupInfo backupInfo) throws IOException;

    VssRestoreScenarioConfiguration createRestoreConfiguration(
        T transferModel,
        SelectionModel selectionModel,
        BackupInfo backupInfo,
        IssueHandler issueHandler);
}
