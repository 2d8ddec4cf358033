/*
 * Restarts Windows through InitiateShutdown and checks at startup whether a pending file rename
 * requires a reboot. restart temporarily enables SeShutdownPrivilege through
 * Win32PrivilegesService, requests a forced, planned restart with the given grace period, and
 * turns any Win32 failure into JNA's unchecked Win32Exception. checkRestartPending runs once after
 * construction: it scans the Session Manager PendingFileRenameOperations registry value for the
 * ESE edition's upgrade code and marks the shared RestartPendingToken. isRestartPending only reads
 * that token. Advapi32Ex adds the InitiateShutdown binding and its flag constants to JNA's
 * Advapi32.
 */
package com.talrotro.win32;

import static com.jalvelio.registry.win32.WindowsRegistryRoot.HKLM;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHTDN_REASON_FLAG_PLANNED;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHTDN_REASON_MAJOR_OTHER;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHTDN_REASON_MINOR_OTHER;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHUTDOWN_FORCE_OTHERS;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHUTDOWN_FORCE_SELF;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHUTDOWN_GRACE_OVERRIDE;
import static com.talrotro.win32.Win32RestartService.Advapi32Ex.SHUTDOWN_RESTART;
import static com.sun.jna.platform.win32.WinError.ERROR_SUCCESS;

import com.jalvelio.common.app.ClientEdition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Preconditions;
import com.talrotro.restart.RestartPendingToken;
import com.talrotro.restart.RestartService;
import com.talrotro.win32.Win32PrivilegesService.Privilege;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.win32.W32APIOptions;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
@Conditional(WindowsCondition.class)
public class Win32RestartService implements RestartService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32RestartService.class);
    private static final String PENDING_RESTART_KEY = "SYSTEM\\CurrentControlSet\\Control\\Session Manager";
    private static final String PENDING_FILE_RENAME_RENAME_VALUE = "PendingFileRenameOperations";

    private final Win32PrivilegesService privilegesService;
    private final WindowsRegistryService windowsRegistryService;
    private final RestartPendingToken token;

    @Autowired
    public Win32RestartService(final Win32PrivilegesService privilegesService,
                               final WindowsRegistryService windowsRegistryService,
                               final RestartPendingToken token)
    {
        this.privilegesService = privilegesService;
        this.windowsRegistryService = windowsRegistryService;
        this.token = token;
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public void restart(final String message, final int gracePeriodInSeconds)
    {
        // Zero is accepted; a negative value throws IllegalArgumentException before any privilege
        // is touched.
        Preconditions.checkArgument(gracePeriodInSeconds >= 0, "negative grace period");
        LOGGER.debug("Initiating system reboot with grace period of {} seconds", gracePeriodInSeconds);

        try
        {
            // the grace period is overridden only when no grace period is requested
            try (Privilege ignored = privilegesService.acquire("SeShutdownPrivilege"))
            {
                // The privilege is removed when the try block exits, whether InitiateShutdown
                // succeeded or threw. For example, a 30-second grace period gives flags
                // 0x1|0x2|0x4 = 0x7, while 0 adds SHUTDOWN_GRACE_OVERRIDE for 0x27. The reason is
                // always 0x80000000, because both OTHER codes are zero.
                final DWORD result =
                        Advapi32Ex.INSTANCE.InitiateShutdown(
                                null, // no remote system
                                message,
                                new DWORD(gracePeriodInSeconds),
                                new DWORD((gracePeriodInSeconds != 0 ? 0 : SHUTDOWN_GRACE_OVERRIDE) |
                                        SHUTDOWN_FORCE_OTHERS | SHUTDOWN_FORCE_SELF |
                                        SHUTDOWN_RESTART),
                                new DWORD(
                                        SHTDN_REASON_FLAG_PLANNED |
                                                SHTDN_REASON_MAJOR_OTHER |
                                                SHTDN_REASON_MINOR_OTHER));
                // InitiateShutdown returns its error code directly, so the result is checked
                // instead of the last-error value.
                if (result.intValue() != ERROR_SUCCESS)
                    throw new Win32Exception(result.intValue());
            }
        }
        catch (final Win32UnhandledException ex)
        {
            // Keeps only the numeric code; the API name and formatted message carried by
            // Win32UnhandledException are dropped.
            throw new Win32Exception(ex.getError());
        }
    }

    @Override
    public boolean isRestartPending()
    {
        // Returns the token's state without rereading the registry.
        return token.isRequired();
    }

    @PostConstruct
    public void checkRestartPending()
    {
        // A machine with no pending rename value leaves the token untouched.
        if (windowsRegistryService.valueExists(HKLM, PENDING_RESTART_KEY, PENDING_FILE_RENAME_RENAME_VALUE))
        {
            final String[] data = windowsRegistryService.getStringArray(HKLM, PENDING_RESTART_KEY, PENDING_FILE_RENAME_RENAME_VALUE);
            for (final String datum : data)
            {
                // Substring match on each rename entry; once the token is set, the isRequired
                // check skips the remaining entries.
                if (!token.isRequired() && datum.contains(ClientEdition.ESE.getUpgradeCode()))
                {
                    token.restartRequired();
                }
            }
        }
    }

    interface Advapi32Ex extends Advapi32
    {
        public Advapi32Ex INSTANCE = Native.load("Advapi32", Advapi32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

        /**
         * restart combines only FORCE_OTHERS, FORCE_SELF, RESTART and GRACE_OVERRIDE from these
         * flags.
         */
        public static final int SHUTDOWN_FORCE_OTHERS = 0x00000001;
        public static final int SHUTDOWN_FORCE_SELF = 0x00000002;
        public static final int SHUTDOWN_RESTART = 0x00000004;
        public static final int SHUTDOWN_POWEROFF = 0x00000008;
        public static final int SHUTDOWN_NOREBOOT = 0x00000010;
        public static final int SHUTDOWN_GRACE_OVERRIDE = 0x00000020;
        public static final int SHUTDOWN_INSTALL_UPDATES = 0x00000040;
        public static final int SHUTDOWN_RESTARTAPPS = 0x00000080;
        public static final int SHUTDOWN_HYBRID = 0x00000200;

        public static final int SHTDN_REASON_FLAG_PLANNED = 0x80000000;
        public static final int SHTDN_REASON_MAJOR_APPLICATION = 0x00040000;
        public static final int SHTDN_REASON_MAJOR_OTHER = 0x00000000;
        public static final int SHTDN_REASON_MINOR_INSTALLATION = 0x00000002;
        public static final int SHTDN_REASON_MINOR_OTHER = 0x00000000;

        /**
         * Returns ERROR_SUCCESS or a Win32 error code; a null machine name targets the local
         * computer.
         */
        DWORD InitiateShutdown(
                String lpMachineName,
                String lpMessage,
                DWORD dwGracePeriod,
                DWORD dwShutdownFlags,
                DWORD dwReason
        );
    }
}
