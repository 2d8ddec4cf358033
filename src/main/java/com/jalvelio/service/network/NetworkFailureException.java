/*
 * IOException subtype with only a message, constructed only within this package.
 */
package com.jalvelio.service.network;

import java.io.IOException;

public class NetworkFailureException extends IOException {
    NetworkFailureException(String msg) {
        super(msg);
    }
}
