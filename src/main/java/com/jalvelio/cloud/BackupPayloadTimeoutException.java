/*
 * IOException for a payload transfer that timed out, keeping the mount id so a handler can tell
 * which mount failed.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.util.UUID;

public class BackupPayloadTimeoutException extends IOException {

    private final UUID mountId;

    public BackupPayloadTimeoutException(UUID mountId, @Nonnull StringResource strRes) {
        super(strRes.format("backup.payload.transfer.timed.out.for.index.0", new Object[]{mountId}));
        this.mountId = mountId;
    }

    public UUID getMountId() {
        return mountId;
    }

}
