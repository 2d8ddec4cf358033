/*
 * Spring bean that passes the key "dr.disk.restore.path" to the UiSettingImpl superclass
 * constructor.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
class SnapshotDiskRestorePathSettingImpl extends UiSettingImpl implements SnapshotDiskRestorePathSetting
{

    SnapshotDiskRestorePathSettingImpl()
    {
        super("dr.disk.restore.path");
    }
}
