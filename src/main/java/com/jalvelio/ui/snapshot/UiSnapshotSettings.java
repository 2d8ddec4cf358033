/*
 * Holds eight injected settings objects for the snapshot UI and returns each one through its own
 * package-private getter. Each value is stored once in the constructor and returned unchanged,
 * with no copying, defaults or null checks, so callers in this package share the instances the
 * container supplied.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.ui.settings.SnapshotDiskBackupPathSetting;
import com.jalvelio.ui.settings.SnapshotDiskBackupSetting;
import com.jalvelio.ui.settings.SnapshotDiskBackupVerifySetting;
import com.jalvelio.ui.settings.SnapshotDiskRestorePathSetting;
import com.jalvelio.ui.settings.SnapshotServerBackupSetting;
import com.jalvelio.ui.settings.UiBackupFullModeSetting;
import com.jalvelio.ui.settings.UiSnapshotBackupEnabledSetting;
import com.jalvelio.ui.settings.UiSnapshotDiskRestoreShowSetting;

import org.springframework.stereotype.Component;

/**
 * As a Spring bean with a single constructor, it receives every setting through that constructor
 * without an Autowired annotation.
 */
@Component
public class UiSnapshotSettings
{

    /**
     * The fields are not final, but no code here assigns them after construction, so each getter
     * returns the object that was passed to the constructor.
     */
    private UiSnapshotBackupEnabledSetting    uiSnapshotBackupEnabledSetting;
    private UiBackupFullModeSetting           uiBackupFullModeSetting;
    private SnapshotDiskBackupVerifySetting   snapshotDiskBackupVerifySetting;
    private SnapshotDiskBackupPathSetting     snapshotDiskBackupPathSetting;
    private SnapshotServerBackupSetting       snapshotServerBackupSetting;
    private SnapshotDiskBackupSetting         snapshotDiskBackupSetting;
    private UiSnapshotDiskRestoreShowSetting  uiSnapshotDiskRestoreShowSetting;
    private SnapshotDiskRestorePathSetting    snapshotDiskRestorePathSetting;

    /**
     * Package-private, so outside the container only code in this package can create one; a null
     * argument is stored and later returned as null.
     */
    UiSnapshotSettings(
            final UiSnapshotBackupEnabledSetting uiSnapshotBackupEnabledSetting,
            final UiBackupFullModeSetting uiBackupFullModeSetting,
            final SnapshotDiskBackupVerifySetting snapshotDiskBackupVerifySetting,
            final SnapshotDiskBackupPathSetting snapshotDiskBackupPathSetting,
            final SnapshotServerBackupSetting snapshotServerBackupSetting,
            final SnapshotDiskBackupSetting snapshotDiskBackupSetting,
            final UiSnapshotDiskRestoreShowSetting uiSnapshotDiskRestoreShowSetting,
            final SnapshotDiskRestorePathSetting snapshotDiskRestorePathSetting)
    {
        this.uiSnapshotBackupEnabledSetting = uiSnapshotBackupEnabledSetting;
        this.uiBackupFullModeSetting = uiBackupFullModeSetting;
        this.snapshotDiskBackupVerifySetting = snapshotDiskBackupVerifySetting;
        this.snapshotDiskBackupPathSetting = snapshotDiskBackupPathSetting;
        this.snapshotServerBackupSetting = snapshotServerBackupSetting;
        this.snapshotDiskBackupSetting = snapshotDiskBackupSetting;
        this.uiSnapshotDiskRestoreShowSetting = uiSnapshotDiskRestoreShowSetting;
        this.snapshotDiskRestorePathSetting = snapshotDiskRestorePathSetting;
    }

    /**
     * Each getter returns the stored reference itself, so every caller gets the same object.
     */
    UiSnapshotBackupEnabledSetting getUiSnapshotBackupEnabledSetting()
    {
        return uiSnapshotBackupEnabledSetting;
    }

    UiBackupFullModeSetting getUiBackupFullModeSetting()
    {
        return uiBackupFullModeSetting;
    }

    SnapshotDiskBackupVerifySetting getSnapshotDiskBackupVerifySetting()
    {
        return snapshotDiskBackupVerifySetting;
    }

    SnapshotDiskBackupPathSetting getSnapshotDiskBackupPathSetting()
    {
        return snapshotDiskBackupPathSetting;
    }

    SnapshotServerBackupSetting getSnapshotServerBackupSetting()
    {
        return snapshotServerBackupSetting;
    }

    SnapshotDiskBackupSetting getSnapshotDiskBackupSetting()
    {
        return snapshotDiskBackupSetting;
    }

    UiSnapshotDiskRestoreShowSetting getUiSnapshotDiskRestoreShowSetting()
    {
        return uiSnapshotDiskRestoreShowSetting;
    }

    SnapshotDiskRestorePathSetting getSnapshotDiskRestorePathSetting()
    {
        return snapshotDiskRestorePathSetting;
    }
}
