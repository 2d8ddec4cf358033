/*
 * Stores the "email.notify.tls.version" setting as a string whose default is the name of INVALID,
 * and reads it back through a ProfiledTlsVersion enum. adaptUserSettingIawProfiled lets a profiled
 * value replace the caller's TLS version, but only when the key is profiled and holds a constant
 * that maps to a real TlsVersion.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class EmailNotificationTlsVersionSetting extends StringSetting {

    public static final String KEY = "email.notify.tls.version";

    public enum ProfiledTlsVersion {
        /**
         * INVALID carries no TlsVersion, so isValid is false and asTlsVersion returns empty; it is
         * also the string default and the EnumSetting default.
         */
        INVALID(null),
        TLS10(TlsVersion.TLS10),
        TLS11(TlsVersion.TLS11),
        TLS12(TlsVersion.TLS12),
        TLS13(TlsVersion.TLS13);

        private final TlsVersion version;

        ProfiledTlsVersion(TlsVersion version) {
            this.version = version;
        }

        public boolean isValid() {
            return version != null;
        }

        public Optional<TlsVersion> asTlsVersion() {
            return Optional.ofNullable(version);
        }
    }

    EmailNotificationTlsVersionSetting() {
        super(KEY, ProfiledTlsVersion.INVALID.name());
    }

    public ProfiledTlsVersion asProfiledTlsVersion(SettingStore store) {
        // A new EnumSetting on the same key is built per call to read the stored string as the
        // enum, with INVALID as its default.
        EnumSetting<ProfiledTlsVersion> enumSetting = new EnumSetting<>(KEY, ProfiledTlsVersion.INVALID, ProfiledTlsVersion.class);
        return enumSetting.getValue(store);
    }

    public TlsVersion adaptUserSettingIawProfiled(SettingStore store, TlsVersion userSettingVersion) {
        // Example: a caller passing TLS12 gets TLS12 back when the key is not profiled or is
        // profiled as INVALID, and TLS13 when it is profiled as TLS13.
        if (!isProfiled(store)) {
            return userSettingVersion;
        }

        ProfiledTlsVersion profiledTlsVersion = asProfiledTlsVersion(store);
        return profiledTlsVersion.isValid() ? profiledTlsVersion.version : userSettingVersion;
    }
}
