/*
 * Storage-platform exception whose message is the localized text saying backups go only to the
 * home storage server.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

public class BackupNotAllowedNotHomeServerException extends StoragePlatformException {

    public BackupNotAllowedNotHomeServerException(int status, int code, StringResource strRes) {
        super(status, code, strRes.getString("backups.are.only.allowed.to.the.home.storageserver"));
        // A code other than BackupNotAllowedNotHomeServer's makes checkArgument throw
        // IllegalArgumentException.
        Preconditions.checkArgument(code == StoragePlatformError.BackupNotAllowedNotHomeServer.getCode());
    }

}
