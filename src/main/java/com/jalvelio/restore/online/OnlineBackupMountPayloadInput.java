/*
 * Adapts one mount of an online restore session to the BackupMountPayloadInput contract. Each call
 * to openItemDataLookup builds a fresh OnlinePayloadReaderProvider and wraps it in an
 * OnlineRestoreItemDataLookup. The provider carries the session, mount id, retry manager,
 * cancellation token and string resource held here, plus the per-payload arguments of that call.
 * No path connection is needed, so connectPath does nothing.
 */
package com.jalvelio.restore.online;

import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.restore.OnlineRestoreItemDataLookup;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

class OnlineBackupMountPayloadInput implements BackupMountPayloadInput {

    private final RestoreSession session;
    private final UUID mountId;
    private final RetryManager retryManager;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;

    OnlineBackupMountPayloadInput(RestoreSession session, UUID mountId, RetryManager retryManager, CancellationToken cancellationToken, StringResource strRes) {
        this.session = session;
        this.mountId = mountId;
        this.retryManager = retryManager;
        this.cancellationToken = cancellationToken;
        // strRes is the only constructor argument checked for null; the others are stored as
        // given.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    /**
     * Does nothing; this online input makes no use of the connection manager.
     */
    @Override
    public void connectPath(MountInput.ConnectionManager connectionManager) {
    }

    @Override
    public RestoreItemDataLookup openItemDataLookup(String payloadName, int payloadIndex, int payloadCount, DecryptionService decryption,
                                                    SecureKey backupKey, long totalSize, RangeList rangeList, RestoreExecutionAccumulator restoreExecutionAccumulator) throws IOException {
        // Every argument is passed through unchanged, and the provider opens no stream until its
        // reader is first requested through from.
        PayloadReaderProvider factory = new OnlinePayloadReaderProvider(session, payloadName, payloadIndex, payloadCount, mountId, retryManager, cancellationToken, decryption,
                backupKey, totalSize, rangeList, strRes, restoreExecutionAccumulator);
        return new OnlineRestoreItemDataLookup(factory);
    }
}
