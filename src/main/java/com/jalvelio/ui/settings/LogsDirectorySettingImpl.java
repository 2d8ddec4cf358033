/*
 * Spring bean that passes the key "log.dir" to the UiSettingImpl superclass constructor.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
class LogsDirectorySettingImpl extends UiSettingImpl implements LogsDirectorySetting
{

    LogsDirectorySettingImpl()
    {
        super("log.dir");
    }
}
