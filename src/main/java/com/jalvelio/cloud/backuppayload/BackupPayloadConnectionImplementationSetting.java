/*
 * String setting that selects the backup payload transport, defaulting to "jetty"; "oio" selects
 * the alternative, and other values are left to the consuming factory.
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupPayloadConnectionImplementationSetting extends StringSetting {
    private static final String KEY = "backup.payload.connection.implementation";
    static final String JETTY_IMPL = "jetty";
    static final String OIO_IMPL = "oio";

    BackupPayloadConnectionImplementationSetting() {
        super(KEY, JETTY_IMPL);
    }
}
