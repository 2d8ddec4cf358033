package com.jalvelio.service.backup;

import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.dto.tasks.BackupInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

/**
 * A listed backup together with the metadata read from its layout, when there is any. The metadata
 * stays in the service and is kept out of JSON; equality is the one of {@link BackupInfo}.
 */
public class ExtendedBackupInfo extends BackupInfo
{
    /**
     * Ignored on both the field and the getter, so neither field nor property detection puts the
     * metadata into the JSON of a listed backup.
     */
    @JsonIgnore
    private BackupMetadata backupMetadata;

    /**
     * Empty for online and pending backups and for local backups whose metadata could not be read.
     */
    @JsonIgnore
    public Optional<BackupMetadata> getBackupMetadata()
    {
        // Null until a setter call stores metadata.
        return Optional.ofNullable(backupMetadata);
    }

    public void setBackupMetadata(final BackupMetadata backupMetadata)
    {
        this.backupMetadata = backupMetadata;
    }

    @Override
    public String toString()
    {
        return "ExtendedBackupInfo{" +
                super.toString() +
                ", backupMetadata=" + backupMetadata +
                '}';
    }
}
