package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelPasswordIdSetting extends StringSetting {

    /**
     * Instead of requiring a Base64-encoded password, allow for a reference to the password to be generated and stored
     * when a new password is set, rather than a particular password.
     */
    public static final String KEY = "remote.tunnel.password.id";
    /**
     * Empty string means no password reference has been generated yet.
     */
    public static final String DEFAULT = "";

    public RemoteTunnelPasswordIdSetting() {
        super(KEY, DEFAULT);
    }

}
