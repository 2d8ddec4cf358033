package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelLegacyPasswordIdSetting extends StringSetting {

    /**
     * Instead of requiring a Base64-encoded password, allow for a reference to the password to be generated and stored
     * when a new password is set, rather than a particular password.
     */
    public static final String KEY = "remote.tunnel.legacy.password.id";
    /**
     * Empty string means no legacy password reference is stored.
     */
    public static final String DEFAULT = "";

    public RemoteTunnelLegacyPasswordIdSetting() {
        super(KEY, DEFAULT);
    }

}
