/*
 * Reads the boolean "connection.tx.limit.on" key and checks whether it is profiled. It has no
 * setter and keeps no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiConnectionTransferLimitEnabledSetting
{
    private static final String KEY = "connection.tx.limit.on";

    public boolean isProfiled(UiSettings settings)
    {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings)
    {
        return settings.getBoolean(KEY);
    }

}
