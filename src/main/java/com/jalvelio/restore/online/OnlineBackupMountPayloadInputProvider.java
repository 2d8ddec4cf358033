/*
 * Hands out online mount payload inputs that all share one restore session, retry manager,
 * cancellation token and string resource. getInput always returns a present Optional built for the
 * given mount id. close closes that shared session, so call it only once the inputs created here
 * are finished.
 */
package com.jalvelio.restore.online;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class OnlineBackupMountPayloadInputProvider implements BackupMountPayloadInputProvider {

    private final RestoreSession session;
    private final RetryManager retryManager;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;

    public OnlineBackupMountPayloadInputProvider(RestoreSession session, RetryManager retryManager, CancellationToken cancellationToken, StringResource strRes) {
        this.cancellationToken = cancellationToken;
        this.session = session;
        this.retryManager = retryManager;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    @Override
    public Optional<BackupMountPayloadInput> getInput(TreePath mountPath, UUID mountId) {
        // mountPath is not used; only mountId reaches the input.
        return Optional.of(new OnlineBackupMountPayloadInput(session, mountId, retryManager, cancellationToken, strRes));
    }

    @Override
    public void close() throws IOException, StoragePlatformException {
        session.close();
    }
}
