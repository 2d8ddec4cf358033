package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * A StoragePlatformException whose code can only be the SlaveAccountServer error code.
 */
public class SlaveAccountServerException extends StoragePlatformException {

    public SlaveAccountServerException(int status, int code, String message) {
        super(status, code, message);
        // Rejects any code but SlaveAccountServer, after the base constructor has run.
        Preconditions.checkArgument(code == StoragePlatformError.SlaveAccountServer.getCode());
    }

}
