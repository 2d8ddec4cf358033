/*
 * Shadow copy client for both directions. Backup begins with initializeForBackup and a
 * VssBackupSpec, and restore begins with initializeForRestore, a backup components document and
 * the writer ids to enable. The client then exposes provider and writer models and creates backup
 * or restore sets for the chosen components. loadWriterModel builds a writer model from documents
 * passed in.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.talrotro.volsnap.SnapshotClient;

import java.util.List;
import java.util.UUID;

public interface VssClient extends SnapshotClient {
    void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec);
    void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] onlyEnable);
    VssProviderModel getProviderModel();
    VssTreeModel getWriterModel();
    VssBackupSet startBackupSet(List<VssWriterComponentId> components,
                                VssComponentMessageResolver componentAdded);
    /**
     * Takes the same inputs as startBackupSet, plus a cancellation token and status text. The
     * disabled client just calls startBackupSet once.
     */
    VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components,
                                           VssComponentMessageResolver componentAdded,
                                           CancellationToken cancellationToken,
                                           StatusText statusText);
    VssRestoreSet createRestoreSet(VssComponentRestoreSet components,
                                          VssComponentMessageResolver componentAdded,
                                          VssSubcomponentMessageResolver subcomponentAdded);
    List<VssWriterComponents> getWriterComponentsList();
    VssTreeModel loadWriterModel(Iterable<String> writerDocuments);
}
