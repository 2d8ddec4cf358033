/*
 * Registers a Spring component string setting under the backup payload connection TLS key,
 * starting from the value "default".
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupPayloadConnectionTLSSetting extends StringSetting {

    private static final String KEY = "backup.payload.connection.tls";

    /**
     * The three constants name the setting's values; only DEFAULT_TLS is used here, as the
     * default.
     */
    static final String DEFAULT_TLS = "default";
    static final String ALWAYS_TLS = "always";
    static final String NEVER_TLS = "never";

    BackupPayloadConnectionTLSSetting() {
        super(KEY, DEFAULT_TLS);
    }
}
