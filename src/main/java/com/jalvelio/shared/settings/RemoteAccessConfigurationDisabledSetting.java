/*
 * A boolean setting stored under "remote.access.configuration.disabled" that defaults to false,
 * registered as a Spring component with its key and default public.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteAccessConfigurationDisabledSetting extends BooleanSetting {

    public static final String KEY = "remote.access.configuration.disabled";
    public static final boolean DEFAULT = false;

    public RemoteAccessConfigurationDisabledSetting() {
        super(KEY, DEFAULT);
    }

}
