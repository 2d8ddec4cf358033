/*
 * A boolean setting stored under the short key "rootca.used" that defaults to false, with its key
 * and default exposed as public constants.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RootCertificateAuthorityUsedSetting extends BooleanSetting {

    public static final String KEY = "rootca.used";
    public static final boolean DEFAULT = false;

    public RootCertificateAuthorityUsedSetting() {
        super(KEY, DEFAULT);
    }

}
