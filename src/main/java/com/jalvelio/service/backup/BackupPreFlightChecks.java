/*
 * Runs the checks that must pass before a backup may start, and signals a refusal by throwing
 * BackupLiftoffException with a localized message. The metered-connection check runs first and the
 * host platform checks run only if it passes. A metered connection stops scheduled backups but
 * only logs a warning for other invocation types. A failure to detect the connection state also
 * stops the backup.
 */
package com.jalvelio.service.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.host.HostPlatformChecks;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.jalvelio.settings.SettingStore;
import com.talrotro.network.uwp.HostInfoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupPreFlightChecks
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupPreFlightChecks.class);

    private final HostPlatformChecks platformChecks;
    private final MeteredConnection meteredConnectionService;
    private final StringResource strRes;

    @Autowired
    BackupPreFlightChecks(final HostPlatformChecks platformChecks, final MeteredConnection meteredConnectionService, final StringResource strRes)
    {
        this.platformChecks = platformChecks;
        this.meteredConnectionService = meteredConnectionService;
        this.strRes = strRes;
    }

    /**
     * Callers treat a BackupLiftoffException as the reason the backup did not start; because of
     * the call order, a metered refusal means the platform checks never ran.
     */
    public void check(final BackupInvocationType type, final SettingStore settingStore) throws BackupLiftoffException
    {
        meteredConnectionCheck(type, settingStore);
        platformChecks.check();
    }

    private void meteredConnectionCheck(final BackupInvocationType type, final SettingStore settingStore) throws BackupLiftoffException
    {
        // When metered use is both supported and allowed by the settings, no detection is
        // attempted at all.
        if (meteredConnectionService.isSupported() && meteredConnectionService.isMeteredAllowed(settingStore))
        {
            return;
        }

        try
        {
            // Detection is consulted only where metered support exists; on a host without that
            // support the check passes silently.
            if (meteredConnectionService.isSupported() && meteredConnectionService.isMeteredConnectionDetected())
            {
                // Only SCHEDULE invocations are refused, so a backup started another way proceeds
                // on a metered link after the warning below.
                if (type == BackupInvocationType.SCHEDULE)
                {
                    throw new BackupLiftoffException(strRes.getString("backup.metered.detected.skip"));
                }
                LOGGER.warn(strRes.getString("backup.metered.detected.continue"));
            }
        }
        catch (HostInfoException e)
        {
            // Being unable to tell whether the link is metered is treated as a refusal for every
            // invocation type, with the host error kept as the cause.
            throw new BackupLiftoffException(strRes.getString("backup.metered.could.not.be.detected"), e);
        }
    }

    /**
     * Checked exception whose constructors are package-private, so only code in this package can
     * create one.
     */
    public static class BackupLiftoffException extends Exception
    {
        BackupLiftoffException(final String message)
        {
            super(message);
        }

        BackupLiftoffException(final String message, final Exception e)
        {
            super(message, e);
        }
    }
}
