/*
 * Spring bean that passes the key "restore.default.path" to the UiSettingImpl superclass
 * constructor.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
class RestoreDefaultPathSettingImpl extends UiSettingImpl implements RestoreDefaultPathSetting
{

    RestoreDefaultPathSettingImpl()
    {
        super("restore.default.path");
    }
}
