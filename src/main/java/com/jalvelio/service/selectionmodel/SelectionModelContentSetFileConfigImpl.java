package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.service.filters.FilterModelPath;
import com.jalvelio.service.locations.ProfiledLockDownLocation;
import com.jalvelio.service.locations.ProfiledUserSettingsLocation;
import com.jalvelio.service.locations.UserSettingsLocation;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * Default {@link SelectionModelContentSetFileConfig} implementation delegating to other data locations and paths within the app.
 */
@Component
public class SelectionModelContentSetFileConfigImpl implements SelectionModelContentSetFileConfig {

    /**
     * Each getter asks its helper on every call, so a location change shows up without rebuilding
     * this object.
     */
    private final ConfigPath configPath;
    private final ProfiledLockDownLocation profiledLockDownLocation;
    private final UserSettingsLocation userSettingsLocation;
    private final ProfiledUserSettingsLocation profiledUserSettingsLocation;
    private final FilterModelPath filterModelPath;

    /**
     * Creates an SelectionModelContentSetFileConfig instance delegating all file locations to the given helper
     * classes.
     *
     * @param configPath the configPath helper class to get the app's config directory.
     * @param profiledLockDownLocation the profiledLockDownLocation helper class to get the lock-down file's location.
     * @param userSettingsLocation the userSettingsLocation helper class to get the user settings file's location.
     * @param profiledUserSettingsLocation the profiledUserSettingsLocation helper class to get the profiled profile file's
                                            location.
     * @param filterModelPath the filterModelPath helper class to get the filter model file location.
     */
    public SelectionModelContentSetFileConfigImpl(ConfigPath configPath,
                                                  ProfiledLockDownLocation profiledLockDownLocation,
                                                  UserSettingsLocation userSettingsLocation,
                                                  ProfiledUserSettingsLocation profiledUserSettingsLocation,
                                                  FilterModelPath filterModelPath) {
        this.configPath = configPath;
        this.profiledLockDownLocation = profiledLockDownLocation;
        this.userSettingsLocation = userSettingsLocation;
        this.profiledUserSettingsLocation = profiledUserSettingsLocation;
        this.filterModelPath = filterModelPath;
    }

    @Override
    public File getConfigDir() {
        // Paths come from the helpers; this class does not check whether the files exist.
        return configPath.get().toFile();
    }

    @Override
    public File getFiltersFile() {
        // Returns the filter model location whether or not the file exists yet.
        return filterModelPath.get().toFile();
    }

    @Override
    public File getProfiledLockDownFile() {
        return profiledLockDownLocation.getPath().toFile();
    }

    @Override
    public File getUserSettingsFile() {
        return userSettingsLocation.getPath().toFile();
    }

    /**
     * This is the profiled copy, which differs from getUserSettingsFile; SelectionMetaDataService
     * reads this one.
     */
    @Override
    public File getProfiledUserSettingsFile() {
        return profiledUserSettingsLocation.getPath().toFile();
    }
}
