/*
 * Bundles five selection files and hands them out keyed by ContentSetKey, for
 * SelectionModelEditorContentSet to load. The constructor stores the five File references as
 * given. getFileSet builds a new HashMap on each call through the private getters, so callers may
 * change the returned map without affecting this object. Only five of the eleven keys are mapped;
 * EXCLUSIONS, LOCK_DOWN and the other keys are absent.
 */
package com.jalvelio.service.selectionmodel;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import static com.jalvelio.service.selectionmodel.ContentSetKey.BACKUP_SET;
import static com.jalvelio.service.selectionmodel.ContentSetKey.FILTERS;
import static com.jalvelio.service.selectionmodel.ContentSetKey.PROFILED;
import static com.jalvelio.service.selectionmodel.ContentSetKey.PROFILED_LOCK_DOWN;
import static com.jalvelio.service.selectionmodel.ContentSetKey.USER_SETTINGS;

public class BackupClientSelectionModelEditorFileSet implements SelectionModelEditorFileSet {
    private final File backupSetFile;
    private final File filtersFile;
    private final File profiledFile;
    private final File profiledLockDownFile;
    private final File userSettingsFile;

    public BackupClientSelectionModelEditorFileSet(File backupSetFile, File filtersFile, File profiledFile, File profiledLockDownFile, File userSettingsFile) {
        this.backupSetFile = backupSetFile;
        this.filtersFile = filtersFile;
        this.profiledFile = profiledFile;
        this.profiledLockDownFile = profiledLockDownFile;
        this.userSettingsFile = userSettingsFile;
    }

    private File getBackupSetFile() {
        return backupSetFile;
    }

    private File getFiltersFile() {
        return filtersFile;
    }

    private File getProfiledFile() {
        return profiledFile;
    }

    private File getProfiledLockDownFile() {
        return profiledLockDownFile;
    }

    private File getUserSettingsFile() {
        return userSettingsFile;
    }

    @Override
    public Map<ContentSetKey, File> getFileSet() {
        // A null File passed to the constructor is still put into the map, because HashMap accepts
        // null values, so containsKey reports that key as present even though its value is null.
        Map<ContentSetKey, File> files =  Maps.newHashMap();
        files.put(BACKUP_SET, getBackupSetFile());
        files.put(FILTERS, getFiltersFile());
        files.put(PROFILED, getProfiledFile());
        files.put(PROFILED_LOCK_DOWN, getProfiledLockDownFile());
        files.put(USER_SETTINGS, getUserSettingsFile());
        return files;
    }


}
