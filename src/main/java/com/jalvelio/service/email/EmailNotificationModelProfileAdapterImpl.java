/*
 * Reconciles the model's TLS version with the profiled TLS setting in the setting store. It logs a
 * warning when a profiled value is invalid, lets the setting pick the effective version from the
 * user's value, and returns either the input model unchanged or a copy with only the TLS version
 * replaced.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.EmailNotificationTlsVersionSetting;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EmailNotificationModelProfileAdapterImpl implements EmailNotificationModelProfileAdapter {
    /**
     * The logger is named after the interface, so its messages appear under that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationModelProfileAdapter.class);
    private final StringResource stringResource;
    private final SettingStore settingStore;
    private final EmailNotificationTlsVersionSetting tlsVersionSetting;

    EmailNotificationModelProfileAdapterImpl(StringResource stringResource, SettingStore settingStore, EmailNotificationTlsVersionSetting tlsVersionSetting) {
        this.stringResource = stringResource;
        this.settingStore = settingStore;
        this.tlsVersionSetting = tlsVersionSetting;
    }

    @Override
    public EmailNotificationModel adaptIawProfiledSettings(final EmailNotificationModel emailNotificationModel) {
        warnIfProfiledSettingIsInvalid();
        // Which value wins, the profiled one or the user's, is decided by the setting object, not
        // by this class.
        final TlsVersion tlsVersion = tlsVersionSetting.adaptUserSettingIawProfiled(settingStore, emailNotificationModel.getTlsVersion());

        // Objects.equals also covers null versions; when equal the same instance is returned, so
        // callers must not rely on getting a copy.
        return Objects.equals(tlsVersion, emailNotificationModel.getTlsVersion()) ? emailNotificationModel : new EmailNotificationModel.Builder(emailNotificationModel).tlsVersion(tlsVersion).build();
    }

    private void warnIfProfiledSettingIsInvalid() {
        if (tlsVersionSetting.isProfiled(settingStore)) {
            // Only a warning is logged; the adaptation above still runs afterwards.
            if (!tlsVersionSetting.asProfiledTlsVersion(settingStore).isValid()) {
                LOGGER.warn(stringResource.format("ignoring.invalid.profiled.value.0.for.1", tlsVersionSetting.getValue(settingStore), tlsVersionSetting.getKey()));
            }
        }
    }
}
