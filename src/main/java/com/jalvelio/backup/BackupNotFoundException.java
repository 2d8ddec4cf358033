/*
 * An IOException subtype, so IOException handlers also catch a missing backup.
 */
package com.jalvelio.backup;

import java.io.IOException;

public class BackupNotFoundException extends IOException {
    public BackupNotFoundException(String message) {
        super(message);
    }
}
