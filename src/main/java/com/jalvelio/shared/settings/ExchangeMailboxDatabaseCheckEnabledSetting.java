/*
 * Declares the "exchange.mailbox.database.check.enabled" boolean setting as a Spring component,
 * handing the key and a default of true to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class ExchangeMailboxDatabaseCheckEnabledSetting extends BooleanSetting {

    public static final String KEY = "exchange.mailbox.database.check.enabled";
    public static final boolean DEFAULT = true;

    public ExchangeMailboxDatabaseCheckEnabledSetting() {
        super(KEY, DEFAULT);
    }
}
