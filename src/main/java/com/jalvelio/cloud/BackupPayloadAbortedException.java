/*
 * InterruptedIOException raised when the storage platform aborts a backup, carrying a localized
 * message and the underlying cause.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;

public class BackupPayloadAbortedException extends InterruptedIOException {

    private BackupPayloadAbortedException(@Nonnull StringResource strRes) {
        super(strRes.getString("the.backup.was.aborted.by.the.storage.platform"));
    }

    public BackupPayloadAbortedException(@Nonnull StringResource strRes, Throwable cause) {
        this(strRes);
        // InterruptedIOException has no constructor taking a cause, so initCause attaches it after
        // construction.
        initCause(cause);
    }

}
