/*
 * Reads the integer "connection.tx.limit" key and checks whether it is profiled. It has no setter
 * and keeps no state.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiConnectionTransferLimitSetting
{
    private static final String KEY = "connection.tx.limit";

    public boolean isProfiled(UiSettings settings)
    {
        return settings.isProfiled(KEY);
    }

    public int getValue(UiSettings settings)
    {
        return settings.getInteger(KEY);
    }

}
