/*
 * Stateless boolean accessor for a fixed key. In a transaction, reads fall back to the default
 * when the key is neither profiled nor set.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class UiRemoteTunnelAccessDisabledSetting {

    private static final String KEY = "remote.tunnel.access.disabled";

    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings settings) {
        return settings.getBoolean(KEY);
    }

    public void setValue(UiSettings settings, boolean value) {
        settings.setBoolean(KEY, value);
    }

}
