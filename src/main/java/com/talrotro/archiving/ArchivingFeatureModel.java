package com.talrotro.archiving;

import com.jalvelio.dto.stubs.MostRecentArchiveServer;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.time.Duration;
import java.util.List;

/**
 * Aggregate data class used for configuration of the archiving feature.
 */
public class ArchivingFeatureModel {

    private final boolean licensed;
    private final boolean enabled;
    private final boolean rehydrationServiceInstalled;
    private final Duration lagDuration;
    private final boolean lastAccessUpdateRequired;
    private final Duration lastAccessUpdateDuration;
    private final BasicSelectionModel onDiskSelectionModel;
    private final BasicLayeredSelectionModelEditor selectionModelEditor;
    private final MostRecentBackupServer mostRecentBackupServerForStubbing;
    private final MostRecentBackupServer mostRecentBackupServerForRehydration;
    private final MostRecentArchiveServer mostRecentArchiveServer;
    private final boolean archiveMissingCheckEnabled;
    private final boolean folderInclusionsEnabled;
    private final List<String> folderInclusions;
    private final boolean folderExclusionsEnabled;
    private final List<String> folderExclusions;

    ArchivingFeatureModel(
            boolean licensed,
            boolean enabled,
            boolean rehydrationServiceInstalled,
            Duration lagDuration,
            boolean lastAccessUpdateRequired,
            Duration lastAccessUpdateDuration,
            BasicSelectionModel onDiskSelectionModel,
            BasicLayeredSelectionModelEditor selectionModelEditor,
            MostRecentBackupServer mostRecentBackupServerForStubbing,
            MostRecentBackupServer mostRecentBackupServerForRehydration,
            MostRecentArchiveServer mostRecentArchiveServer,
            boolean archiveMissingCheckEnabled,
            boolean folderInclusionsEnabled,
            List<String> folderInclusions,
            boolean folderExclusionsEnabled,
            List<String> folderExclusions
    ) {
        this.licensed = licensed;
        this.enabled = enabled;
        this.rehydrationServiceInstalled = rehydrationServiceInstalled;
        this.lagDuration = lagDuration;
        this.lastAccessUpdateRequired = lastAccessUpdateRequired;
        this.lastAccessUpdateDuration = lastAccessUpdateDuration;
        this.onDiskSelectionModel = onDiskSelectionModel;
        this.selectionModelEditor = selectionModelEditor;
        this.mostRecentBackupServerForStubbing = mostRecentBackupServerForStubbing;
        this.mostRecentBackupServerForRehydration = mostRecentBackupServerForRehydration;
        this.mostRecentArchiveServer = mostRecentArchiveServer;
        this.archiveMissingCheckEnabled = archiveMissingCheckEnabled;
        this.folderInclusionsEnabled = folderInclusionsEnabled;
        this.folderInclusions = folderInclusions;
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = folderExclusions;
    }

    /**
     * Is the archiving feature licensed?
     */
    public boolean isLicensed() {
        return licensed;
    }

    /**
     * Is archiving enabled?
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Is the rehydration service installed?
     */
    public boolean isRehydrationServiceInstalled() {
        return rehydrationServiceInstalled;
    }

    /**
     * The lag before a file is eligible for archiving.
     */
    public Duration getLagDuration() {
        return lagDuration;
    }

    /**
     * Is the last-access update check required?
     */
    public boolean isLastAccessUpdateRequired() {
        return lastAccessUpdateRequired;
    }

    /**
     * The last-access update duration, never longer than the lag duration.
     */
    public Duration getLastAccessUpdateDuration() {
        return lastAccessUpdateDuration;
    }

    /**
     * The selection model as stored on disk, before the folder inclusions and exclusions are applied.
     */
    public BasicSelectionModel getOnDiskSelectionModel() {
        return onDiskSelectionModel;
    }

    /**
     * Returns a copy of the selection model editor, so callers can change it without affecting this model.
     */
    public BasicLayeredSelectionModelEditor getCopyOfSelectionModelEditor() {
        return selectionModelEditor.copy();
    }

    /**
     * The server that most-recent backup information is taken from when stubbing.
     */
    public MostRecentBackupServer getMostRecentBackupServerForStubbing() {
        return mostRecentBackupServerForStubbing;
    }

    /**
     * The server that most-recent backup information is taken from when rehydrating.
     */
    public MostRecentBackupServer getMostRecentBackupServerForRehydration() {
        return mostRecentBackupServerForRehydration;
    }

    /**
     * The server that most-recent archive information is taken from.
     */
    public MostRecentArchiveServer getMostRecentArchiveServer() {
        return mostRecentArchiveServer;
    }

    /**
     * Is the archive-missing check enabled?
     */
    public boolean isArchiveMissingCheckEnabled() {
        return archiveMissingCheckEnabled;
    }

    /**
     * Is the user's list of inclusions in use?
     */
    public boolean isFolderInclusionsEnabled() {
        return folderInclusionsEnabled;
    }

    /**
     * The user's list of inclusions.
     */
    public List<String> getFolderInclusions() {
        return folderInclusions;
    }

    /**
     * Is the user's list of exclusions in use?
     */
    public boolean isFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    /**
     * The user's list of exclusions.
     */
    public List<String> getFolderExclusions() {
        return folderExclusions;
    }
}
