package com.jalvelio.disk.win32;

import com.jalvelio.disk.DriveType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import java.util.Set;

/**
 * Windows specific implementation of the volume drive type filter.
 */
public class Win32VolumeDriveTypeFilter implements VolumeFilter
{
    /**
     * Drive types that pass the filter, read once when the filter is built; later setting changes
     * are not seen.
     */
    private final Set<DriveType> validDriveTypes;

    /**
     * Constructor.
     * @param driveTypesSetting Drive types setting.
     * @param settingStore Setting store to get drive type string list from.
     */
    Win32VolumeDriveTypeFilter(StringSetting driveTypesSetting, SettingStore settingStore)
    {
        validDriveTypes = getDriveTypesAllowed(driveTypesSetting, settingStore);
    }

    /**
     * Filters volumes based on the drive types specified.
     * @param information Volume information used to filter the volumes.
     * @return <code>true</code> if volume should be filtered.
     */
    @Override
    public boolean filter(VolumeInformation information)
    {
        // Returns true, meaning the volume is excluded, when its drive type is not in the allowed
        // set.
        return !validDriveTypes.contains(information.getDriveType());
    }

    /**
     * Gets drive types allowed from the settings.
     * @param driveTypesSetting Drive type string list setting.
     * @param settingStore Setting store containing the setting.
     * @return Drive types found within the setting.
     */
    private Set<DriveType> getDriveTypesAllowed(StringSetting driveTypesSetting,
                                                SettingStore settingStore)
    {
        // The setting value is a string list parsed by DriveType; its format is whatever
        // parseDriveTypes accepts.
        String driveTypesValue = driveTypesSetting.getValue(settingStore);
        return DriveType.parseDriveTypes(driveTypesValue);
    }
}
