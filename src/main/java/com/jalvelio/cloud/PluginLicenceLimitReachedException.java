package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * The HTTP status is kept as given; only the platform code is restricted.
 */
public class PluginLicenceLimitReachedException extends StoragePlatformException {

    public PluginLicenceLimitReachedException(int status, int code, String message) {
        super(status, code, message);
        // Rejects any code but PluginLicenceLimitReached, after the base constructor has run.
        Preconditions.checkArgument(code == StoragePlatformError.PluginLicenceLimitReached.getCode());
    }

}
