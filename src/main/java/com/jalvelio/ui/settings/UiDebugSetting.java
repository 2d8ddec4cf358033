package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * Read-only flag under the "jalvelio.log.debug" key.
 */
@Component
public class UiDebugSetting
{

    public boolean getValue(UiSettings settings)
    {
        return settings.getBoolean("jalvelio.log.debug");
    }

}
