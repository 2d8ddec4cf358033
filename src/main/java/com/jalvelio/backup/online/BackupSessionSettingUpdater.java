/*
 * Pushes a speed-limit setting to a backup session at regular intervals. startUpdate schedules
 * sendUpdate on the shared executor to run at once and then one minute after each run ends.
 * stopUpdate cancels the schedule and sets a flag that makes any later run return at once. Each
 * run takes the session's manual override if one is present, or else the provider's current limit,
 * sends the result, and logs only when the utilisation differs from the one last sent. All three
 * entry points are synchronized, so the future, the flag and the last utilisation only change
 * under the instance lock.
 */
package com.jalvelio.backup.online;

import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.BackupSessionSettings;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupSessionSettingUpdater {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSessionSettingUpdater.class);

    private final StringResource stringResource;
    private final ScheduledExecutorService executorService;
    /**
     * Stays null until startUpdate runs; a non-null value is what makes a second start fail.
     */
    private ScheduledFuture<?> future;
    /**
     * Holds the last utilisation whose settings were sent without error; it is compared against
     * only to decide whether to log.
     */
    private NetworkUtilisation previousNetworkUtilisation;
    /**
     * Nothing resets this flag, so an updater cannot be used again once stopped.
     */
    private boolean updateStopped = false;

    BackupSessionSettingUpdater(StringResource stringResource, ScheduledExecutorService executorService) {
        this.stringResource = stringResource;
        this.executorService = executorService;
    }

    synchronized void startUpdate(BackupSession backupSession, NetworkUtilisationProvider utilisationProvider) {
        // The check is on the future, not on the flag, so startUpdate also fails after stopUpdate
        // if the updater was started before.
        Preconditions.checkState(future == null, "start must be called only once");
        // The delay is fixed, not the rate: a slow sendSettings pushes the next run back instead
        // of overlapping with it.
        future = executorService.scheduleWithFixedDelay(() -> sendUpdate(backupSession, utilisationProvider), 0, 1, TimeUnit.MINUTES);
    }

    synchronized void stopUpdate() {
        if (future != null) {
            // The task is not interrupted; sendUpdate holds the same lock, so a run in progress
            // finishes before this method can enter.
            future.cancel(false);
        }
        // The flag is set even if startUpdate never ran, so a direct call to sendUpdate afterwards
        // does nothing.
        updateStopped = true;
    }

    synchronized void sendUpdate(BackupSession backupSession, NetworkUtilisationProvider utilisationProvider) {
        if (updateStopped) {
            return;
        }

        // This call sits outside the try, and the catch below handles only IOException and
        // StoragePlatformException.
        NetworkUtilisation networkUtilisation = utilisationProvider.getUtilisation();
        try {
            BackupSessionSettings backupSessionSettings = new BackupSessionSettings();

            OptionalLong overrideSpeed = backupSession.getThrottle().getOverrideSpeed();
            boolean isManualThrottle = overrideSpeed.isPresent();
            Long speed;
            if (isManualThrottle) {
                long ospeed = overrideSpeed.getAsLong();
                // A negative override becomes -1, and any other override is raised to at least the
                // minimum. For example, with a minimum of 512: an override of 100 sends 512, 2048
                // sends 2048, and -5 sends -1.
                speed = ospeed < 0 ? -1L : Math.max(networkUtilisation.getMinimumSpeedLimit(), ospeed);
            } else {
                // A null provider limit is sent as -1, the same value as a negative override; the
                // minimum is not applied on this path.
                speed = networkUtilisation.getSpeedLimit() == null ? -1L : networkUtilisation.getSpeedLimit();
            }
            backupSessionSettings.setSpeedLimit(speed);

            backupSession.sendSettings(backupSessionSettings, TelemetrySession.NO_OP);
            // Logging and recording happen only after the send succeeds, so after a failed send
            // the change is logged again on the next successful run.
            logIfSpeedLimitChanged(networkUtilisation);
            previousNetworkUtilisation = networkUtilisation;
        } catch (IOException | StoragePlatformException e) {
            // A failure is only logged; the next scheduled run tries again with fresh values.
            LOGGER.warn(stringResource.getString("could.not.update.session.settings"), e);
        }
    }

    /**
     * The comparison uses NetworkUtilisation.equals, which ignores the minimum, so a change to the
     * minimum alone is not logged; the message describes the provider's limit, not an override.
     */
    private void logIfSpeedLimitChanged(NetworkUtilisation limit) {
        if (Objects.equals(previousNetworkUtilisation, limit)) {
            return;
        }

        if (limit.getSpeedLimit() == null) {
            if (limit.isProfiled())
                LOGGER.info(stringResource.getString("profile.network.utilisation.unrestricted"));
            else
                LOGGER.info(stringResource.getString("network.utilisation.unrestricted"));
        } else {
            String speed = BytesToSize.format(limit.getSpeedLimit());
            if (limit.isProfiled())
                LOGGER.info(MessageFormat.format(stringResource.getString("profile.network.utilisation.restricted.to.0"), speed));
            else
                LOGGER.info(MessageFormat.format(stringResource.getString("network.utilisation.restricted.to.0"), speed));
        }
    }
}
