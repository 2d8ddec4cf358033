/*
 * InterruptedIOException for a cancelled backup payload, whose localized message depends on the
 * source recorded in the cancellation token.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;

public class BackupPayloadCancelledException extends InterruptedIOException {

    public BackupPayloadCancelledException(@Nonnull CancellationToken cancellationToken, @Nonnull StringResource strRes) {
        super(getMessageForSource(cancellationToken.getSource(), strRes));
    }

    /**
     * Static because it runs inside the super call, before the instance exists. STORAGE_PLATFORM
     * gets its own message; every other source fills the cancelled.by.0 pattern with
     * source.toValue().
     */
    private static String getMessageForSource(CancellationSource source, StringResource strRes) {
        switch (source) {
            case STORAGE_PLATFORM:
                return strRes.getString("the.backup.was.cancelled.on.the.storage.platform");
            default:
                return strRes.format("cancelled.by.0", new Object[]{source.toValue()});
        }
    }

}
