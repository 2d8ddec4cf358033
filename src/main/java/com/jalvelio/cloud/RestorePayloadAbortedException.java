package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;

/**
 * The reason a restore payload request is aborted once its stream is closed by the reader.
 */
public class RestorePayloadAbortedException extends InterruptedIOException {

    /**
     * As an InterruptedIOException it is also caught as an IOException; the message text is looked
     * up in strRes by key.
     */
    public RestorePayloadAbortedException(@Nonnull StringResource strRes) {
        super(strRes.getString("the.restore.payload.was.aborted"));
    }

}
