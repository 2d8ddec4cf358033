package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the behavior of the client accepting incoming connections from Care.
 * <p>
 * This is only used when <code>remote.tunnel.enabled==true</code>.
 */
@Component
public class RemoteTunnelAccessTypeSetting extends StringSetting {

    /**
     * Only takes effect when remote.tunnel.enabled is true.
     */
    public static final String KEY = "remote.tunnel.access.type";
    /**
     * Stored as free text, not an enum, so a misspelled value is not rejected here.
     */
    public static final String DEFAULT = "STORAGE_PLATFORM";

    public RemoteTunnelAccessTypeSetting() {
        super(KEY, DEFAULT);
    }

}
