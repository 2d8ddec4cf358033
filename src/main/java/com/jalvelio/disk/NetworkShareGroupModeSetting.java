/*
 * Spring component for the string setting network.share.group.mode, defaulting to the name of the
 * SERVER group mode.
 */
package com.jalvelio.disk;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class NetworkShareGroupModeSetting extends StringSetting {

    public static final String KEY = "network.share.group.mode";
    public static final String DEFAULT = NetworkShareGroupMode.SERVER.toString();

    public NetworkShareGroupModeSetting() {
        super(KEY, DEFAULT);
    }
}
