/*
 * The client used when shadow copies are off. Initialization does nothing, and the provider and
 * writer models come back empty, as does the component list. Backup and restore sets are the
 * do-nothing disabled variants, and a new one is built on each call, so sets share no state with
 * each other or with this client. Only loadWriterModel refuses to work.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DisabledVssClient implements VssClient {
    @Override
    public VssTreeModel loadWriterModel(Iterable<String> documents) {
        // Throws with no message, while getWriterModel returns an empty model.
        throw new UnsupportedOperationException();
    }

    @Override
    public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {

    }

    @Override
    public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable) {

    }

    @Override
    public VssProviderModel getProviderModel() {
        return VssProviderModel.empty();
    }

    @Override
    public VssTreeModel getWriterModel() {
        return VssTreeModel.empty();
    }

    @Override
    public List<VssWriterComponents> getWriterComponentsList() {
        return Collections.emptyList();
    }

    @Override
    public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
        // Ignores the component list and the resolver. Each call gives a new set with its own
        // random id.
        return new DisabledVssBackupSet();
    }

    @Override
    public VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components,
                                                  VssComponentMessageResolver componentAdded,
                                                  CancellationToken cancellationToken,
                                                  StatusText statusText) {
        // Calls startBackupSet once, with no retry loop. The cancellation token and status text
        // are never consulted.
        return startBackupSet(components, componentAdded);
    }

    @Override
    public VssRestoreSet createRestoreSet(VssComponentRestoreSet components,
                                          VssComponentMessageResolver componentAdded,
                                          VssSubcomponentMessageResolver subcomponentAdded) {
        return new DisabledVssRestoreSet();
    }

    @Override
    public void close() {

    }
}
