/*
 * IOException whose message is the localized entry.unavailable string from the given
 * StringResource.
 */
package com.jalvelio.backup;

import com.jalvelio.common.StringResource;

import java.io.IOException;

public class BackupEntryOfflineException extends IOException {

    public BackupEntryOfflineException(final StringResource strRes) {
        super(strRes.getString("entry.unavailable"));
    }
}
