/*
 * Spring bean that passes the key "dr.disk.backup.path" to the UiSettingImpl superclass
 * constructor.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
class SnapshotDiskBackupPathSettingImpl extends UiSettingImpl implements SnapshotDiskBackupPathSetting
{

    SnapshotDiskBackupPathSettingImpl()
    {
        super("dr.disk.backup.path");
    }
}
