/*
 * Spring bean that passes the key "db.dir" to the UiSettingImpl superclass constructor.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
class DataDirectorySettingImpl extends UiSettingImpl implements DataDirectorySetting
{

    DataDirectorySettingImpl()
    {
        super("db.dir");
    }
}
