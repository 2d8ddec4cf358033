/*
 * Reads the email TLS version setting as a ProfiledTlsVersion enum and maps it to a TlsVersion. A
 * stored name it cannot parse is reported as empty rather than thrown.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.shared.settings.EmailNotificationTlsVersionSetting;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class UiEmailNotificationTlsVersionSetting {

    public static final String KEY = "email.notify.tls.version";

    /**
     * A profiled key whose value does not parse to a present version counts as not profiled.
     */
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY) && isValid(settings);
    }

    public Optional<TlsVersion> getValue(UiSettings settings) {
        try {
            EmailNotificationTlsVersionSetting.ProfiledTlsVersion profiledVersion = settings.getEnum(KEY,
                    EmailNotificationTlsVersionSetting.ProfiledTlsVersion.class);
            return profiledVersion.asTlsVersion();
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    private boolean isValid(UiSettings settings) {
        return getValue(settings).isPresent();
    }
}
