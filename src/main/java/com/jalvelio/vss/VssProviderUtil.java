/*
 * Initializes the given client for a full backup without writers and reads its provider model. The
 * client is closed on return or on failure, so callers must not reuse it.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;

public class VssProviderUtil {
    public static VssProviderModel getVssProviders(VssClient vssClient) {
        try (VssClient client = vssClient) {
            client.initializeForBackup(CancellationToken.DISABLED, VssBackupSpec.fileShareBackup());
            return client.getProviderModel();
        }
    }
}
