/*
 * Immutable request that names a backup by type and path. Jackson builds it through the annotated
 * constructor, and the class offers getters only, so the two values cannot change after creation.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreSourcePreparationRequest {
    @JsonProperty(required = true) private BackupType backupType;

    @JsonProperty(required = true) private String backupPath;

    /**
     * Both creator properties are marked required, so JSON that lacks backupType or backupPath is
     * rejected instead of producing an object with a missing value.
     */
    @JsonCreator
    public RestoreSourcePreparationRequest(@JsonProperty(value = "backupType", required = true) BackupType backupType,
                                           @JsonProperty(value = "backupPath", required = true) String backupPath) {
        this.backupType = backupType;
        this.backupPath = backupPath;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public String getBackupPath() {
        return backupPath;
    }
}
