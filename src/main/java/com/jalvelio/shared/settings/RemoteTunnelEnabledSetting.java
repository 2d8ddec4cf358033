/*
 * A boolean setting stored under "remote.tunnel.enabled" that defaults to false, registered as a
 * Spring component with public key and default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelEnabledSetting extends BooleanSetting {

    public static final String KEY = "remote.tunnel.enabled";
    public static final boolean DEFAULT = false;

    public RemoteTunnelEnabledSetting() {
        super(KEY, DEFAULT);
    }

}
