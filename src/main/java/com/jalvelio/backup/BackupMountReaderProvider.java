/*
 * Opens a BackupMountReader, decrypting with the given service; failures surface as IOException.
 */
package com.jalvelio.backup;

import com.jalvelio.security.DecryptionService;

import java.io.IOException;

interface BackupMountReaderProvider {
    BackupMountReader openMountReader(final DecryptionService decryption) throws IOException;
}
