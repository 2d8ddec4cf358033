/*
 * A boolean setting stored under "remote.tunnel.discovery.disabled" that defaults to false,
 * registered as a Spring component with its key and default public.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelDiscoveryDisabledSetting extends BooleanSetting {

    public static final String KEY = "remote.tunnel.discovery.disabled";
    public static final boolean DEFAULT = false;

    public RemoteTunnelDiscoveryDisabledSetting() {
        super(KEY, DEFAULT);
    }

}
