package com.jalvelio.system.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.AbstractSystemService;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Win32Exception;

import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Windows {@link com.jalvelio.common.system.SystemService}: OS information from the Windows
 * {@link OsInfoSupplier}, names and boot time from kernel32 and the process environment.
 */
public class WindowsSystemService extends AbstractSystemService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsSystemService.class);

    private final OsInfoSupplier osInfoSupplier;
    private final StringResource stringResource;

    public WindowsSystemService(OsInfoSupplier osInfoSupplier, StringResource stringResource) {
        this.osInfoSupplier = Preconditions.checkNotNull(osInfoSupplier, "osInfoSupplier");
        this.stringResource = Preconditions.checkNotNull(stringResource, "stringResource");
    }

    @Override
    public OsInfo getInfo() {
        return osInfoSupplier.getInfo();
    }

    @Override
    public boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive() {
        // "Path" and "PATH" name the same variable on Windows.
        return false;
    }

    /**
     * The NetBIOS computer name, e.g. "WORKSTATION1"; falls back to the COMPUTERNAME variable when
     * the call fails.
     */
    @Override
    public String getHostName() {
        try {
            return Kernel32Util.getComputerName();
        } catch (Win32Exception e) {
            LOGGER.error(stringResource.getString("could.not.get.host.name"), e);
            // COMPUTERNAME may be unset; the result is then an empty string, never null.
            return Strings.nullToEmpty(System.getenv("COMPUTERNAME"));
        }
    }

    /**
     * The computer name is already short on Windows (at most 15 characters, no domain part).
     */
    @Override
    public String getShortHostName() {
        return getHostName();
    }

    @Override
    public Optional<String> getUserName() {
        // An empty USERNAME counts as absent, the same as an unset one.
        return Optional.ofNullable(Strings.emptyToNull(System.getenv("USERNAME")));
    }

    /**
     * The domain (or, for a local account, the computer) that the process's user belongs to.
     */
    @Override
    public Optional<String> getDomainName() {
        // An empty USERDOMAIN counts as absent, the same as an unset one.
        return Optional.ofNullable(Strings.emptyToNull(System.getenv("USERDOMAIN")));
    }

    /**
     * Now minus the milliseconds elapsed since the system started.
     */
    @Override
    public OptionalLong getBootTimestamp() {
        // GetTickCount64 does not wrap after about 49.7 days the way the 32-bit tick count does.
        // Example: now 10,000,000 ms with 3,600,000 ms of uptime gives 6,400,000. Changing the
        // wall clock after boot shifts the result by the same amount.
        return OptionalLong.of(System.currentTimeMillis() - Kernel32.INSTANCE.GetTickCount64());
    }
}
