/*
 * Marks an expired-licence platform error, passing status, code and message to the parent.
 */
package com.jalvelio.cloud;

public class StoragePlatformLicenceExpiredException extends StoragePlatformException {

    public StoragePlatformLicenceExpiredException(int status, int code, String message) {
        super(status, code, message);
    }

}
