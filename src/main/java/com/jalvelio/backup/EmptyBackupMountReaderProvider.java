/*
 * Provider whose reader is built with all three constructor arguments null, ignoring the
 * decryption service.
 */
package com.jalvelio.backup;

import com.jalvelio.security.DecryptionService;

class EmptyBackupMountReaderProvider implements BackupMountReaderProvider {
    @Override
    public BackupMountReader openMountReader(DecryptionService decryptionService) {
        return new BackupMountReader(null, null, null);
    }
}
