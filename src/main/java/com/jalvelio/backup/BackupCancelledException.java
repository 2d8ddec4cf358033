package com.jalvelio.backup;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;
import java.util.Objects;

/**
 * Thrown when an operation has been cancelled.
 * @see CancellationToken
 */
public class BackupCancelledException extends InterruptedIOException {
    /**
     * An {@link InterruptedIOException} that indicates cancellation of an operation.
     * @param cancellationToken The {@link CancellationToken} whose source determines the message
     */
    public BackupCancelledException(@Nonnull final StringResource strRes, @Nonnull final CancellationToken cancellationToken) {
        // The message is resolved once at construction from the token's current source, so later
        // changes to the token do not alter it.
        super(getMessageForSource(cancellationToken.getSource(), strRes));
    }

    private static String getMessageForSource(final CancellationSource source, final StringResource strRes) {
        // A null source fails here with a NullPointerException rather than producing a message
        // with a missing name.
        return switch (Objects.requireNonNull(source)) {
            case STORAGE_PLATFORM -> strRes.getString("the.backup.was.cancelled.on.the.storage.platform");
            // Every source other than the storage platform is named in the message through its
            // value form.
            default -> strRes.format("cancelled.by.0", new Object[]{source.toValue()});
        };
    }
}
