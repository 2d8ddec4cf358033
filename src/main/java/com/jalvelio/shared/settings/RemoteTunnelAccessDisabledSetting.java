/*
 * A boolean setting stored under "remote.tunnel.access.disabled" that defaults to false, with its
 * key and default exposed as public constants.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelAccessDisabledSetting extends BooleanSetting {

    public static final String KEY = "remote.tunnel.access.disabled";
    public static final boolean DEFAULT = false;

    public RemoteTunnelAccessDisabledSetting() {
        super(KEY, DEFAULT);
    }

}
