package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the backup ID for display to the user in the contact support message in the event the automated backup fails.
 */
@Component
public class SystemTrayFailedBackupIdSetting extends LongSetting {

    public static final String KEY = "runner.backup.failed.id";
    public static final long MINIMUM = Long.MIN_VALUE;
    /**
     * Zero is the default when no failed backup ID is stored.
     */
    public static final long DEFAULT = 0L;
    /**
     * Full long range; any ID value is accepted.
     */
    public static final long MAXIMUM = Long.MAX_VALUE;

    public SystemTrayFailedBackupIdSetting() {
        super(KEY, DEFAULT);
    }

}
