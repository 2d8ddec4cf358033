/*
 * Builds the absolute path string for a new install log: the injected time service supplies the
 * current time as an Instant, the logs location resolved against the setting store gives the
 * directory, and Logs.newLogName turns the "Install" prefix and that instant into the file name.
 */
package com.talrotro.archiving;

import com.jalvelio.common.time.TimeService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.logs.Logs;
import com.talrotro.locations.LogsLocation;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MsiexecToolLogPath {
    private final LogsLocation logsLocation;
    private final SettingStore settingStore;
    private final TimeService timeService;

    @Autowired
    MsiexecToolLogPath(final LogsLocation logsLocation, final SettingStore settingStore,
        final TimeService timeService) {
        this.logsLocation = logsLocation;
        this.settingStore = settingStore;
        this.timeService = timeService;
    }

    String newPath() {
        final Instant now = Instant.ofEpochMilli(this.timeService.getCurrentTimeInMillis());
        return this.logsLocation.resolvePath(this.settingStore).resolve(Logs.newLogName("Install", now)).toAbsolutePath().toString();
    }
}
