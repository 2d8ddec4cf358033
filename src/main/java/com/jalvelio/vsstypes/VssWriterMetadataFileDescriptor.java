package com.jalvelio.vsstypes;

import java.util.Optional;

/**
 * A file set of a writer or component (IVssWMFiledesc): a path, a file pattern under it, whether
 * the pattern also applies below the path, and the VSS_FILE_SPEC_BACKUP_TYPE bits.
 */
public interface VssWriterMetadataFileDescriptor {

    Optional<String> getAlternateLocation();

    /**
     * This holds bits of VSS_FILE_SPEC_BACKUP_TYPE, and several bits may be set at once.
     */
    int getBackupTypeMask();

    String getFileSpec();

    String getPath();

    boolean isRecursive();
}
