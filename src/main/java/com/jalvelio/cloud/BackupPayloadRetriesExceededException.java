/*
 * IOException whose localized message names the payload whose retries ran out.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.text.MessageFormat;

public class BackupPayloadRetriesExceededException extends IOException {

    public BackupPayloadRetriesExceededException(@Nonnull String payloadName, @Nonnull StringResource strRes) {
        // java.text.MessageFormat puts payloadName in place of {0}, so single quotes in the
        // resource text act as quoting.
        super(MessageFormat.format(strRes.getString("backup.payload.retries.exceeded.for.index.0"), payloadName));
    }

}
