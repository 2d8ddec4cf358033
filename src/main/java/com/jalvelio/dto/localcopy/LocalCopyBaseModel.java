/*
 * Holds a backup mode, a path string and a global threshold as an immutable value, serialised by
 * Jackson with null fields left out. The constructor turns the given Path into its absolute string
 * once, so the getters, equals and hashCode all work on that string.
 */
package com.jalvelio.dto.localcopy;

import com.jalvelio.dto.backup.BackupMode;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.nio.file.Path;

/**
 * DTO object for capturing local copy settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalCopyBaseModel {

    //--- fields

    private final BackupMode backupMode;
    private final String path;
    private final long globalThreshold;

    //--- constructor

    /**
     * Constructor.
     * @param backupMode the backup mode
     * @param path the path
     * @param globalThreshold the global threshold
     */
    public LocalCopyBaseModel(BackupMode backupMode, Path path, long globalThreshold) {
        this.backupMode = backupMode;
        // A relative Path is resolved against the current working directory before it is stored; a
        // null Path throws NullPointerException.
        this.path = path.toAbsolutePath().toString();
        this.globalThreshold = globalThreshold;
    }

    //--- getters/setters


    public BackupMode getBackupMode() {
        return backupMode;
    }

    public String getPath() {
        return path;
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    //--- methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalCopyBaseModel that = (LocalCopyBaseModel) o;

        if (getGlobalThreshold() != that.getGlobalThreshold()) return false;
        if (getBackupMode() != that.getBackupMode()) return false;
        return getPath() != null ? getPath().equals(that.getPath()) : that.getPath() == null;

    }

    @Override
    public int hashCode() {
        int result = getBackupMode() != null ? getBackupMode().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        // Folds the 64-bit threshold into an int by XORing its high and low halves; 1048576 has no
        // high bits, so it contributes 1048576.
        result = 31 * result + (int) (getGlobalThreshold() ^ (getGlobalThreshold() >>> 32));
        return result;
    }
}
