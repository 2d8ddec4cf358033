package com.jalvelio.system.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.OsVersion;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.lang.management.ManagementFactory;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link OsInfoSupplier} interface for Windows.
 * <p>
 * Version and build numbers are read from the registry key
 * {@code HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion}, since GetVersionEx reports 6.2 to
 * programs without a compatibility manifest; GetVersionEx is asked only for the product type
 * (workstation or server), which it reports truthfully.
 * <p>
 * The {@link OsInfo} instance is created on first access and cached afterwards.
 */
public class WindowsInfoSupplier implements OsInfoSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsInfoSupplier.class);

    static final String CURRENT_VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    static final String PRODUCT_NAME_VALUE = "ProductName";
    static final String MAJOR_VERSION_VALUE = "CurrentMajorVersionNumber";
    static final String MINOR_VERSION_VALUE = "CurrentMinorVersionNumber";
    /** "6.1" .. "6.3"; on Windows 10 and later it stays "6.3" and the two numbers above apply. */
    static final String LEGACY_VERSION_VALUE = "CurrentVersion";
    static final String BUILD_NUMBER_VALUE = "CurrentBuildNumber";
    /** Update build revision, the number after the build's dot, e.g. 3803 in 19045.3803. */
    static final String UPDATE_BUILD_REVISION_VALUE = "UBR";

    /** First build of Windows 11, which still reports major version 10. */
    static final int WINDOWS_11_FIRST_BUILD = 22000;
    static final int SERVER_2016_BUILD = 14393;
    static final int SERVER_2019_BUILD = 17763;
    static final int SERVER_2022_BUILD = 20348;

    private final Kernel32 kernel32;
    private final WindowsRegistryService registryService;
    private final StringResource stringResource;
    /**
     * Written only inside the synchronized getInfo; stays null until the first call and is never
     * reset afterwards.
     */
    private OsInfo osInfo;

    public WindowsInfoSupplier(Kernel32 kernel32, WindowsRegistryService registryService, StringResource stringResource) {
        this.kernel32 = Preconditions.checkNotNull(kernel32, "kernel32");
        this.registryService = Preconditions.checkNotNull(registryService, "registryService");
        this.stringResource = Preconditions.checkNotNull(stringResource, "stringResource");
    }

    /**
     * Retrieves information about the Windows installation; the result is cached, also when
     * reading failed and fallback values were used.
     */
    @Override
    public synchronized OsInfo getInfo() {
        if (osInfo == null) {
            osInfo = readInfo();
        }
        return osInfo;
    }

    /**
     * Any RuntimeException while reading version or build gives up the registry path. This
     * includes a missing value, an unparsable number, or a legacy version with fewer than two
     * parts. The result then uses the os.version property and the WINDOWS_UNKNOWN variant.
     */
    private OsInfo readInfo() {
        String version;
        String build;
        int major;
        int minor;
        int buildNumber;
        try {
            major = readMajorVersion();
            minor = readMinorVersion();
            String buildString = registryService.getStringValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, BUILD_NUMBER_VALUE);
            // CurrentBuildNumber is stored as a string, e.g. "19045", so it is trimmed and parsed
            // rather than read as a number.
            buildNumber = Integer.parseInt(buildString.trim());
            version = major + "." + minor;
            // With UBR present the build reads like "19045.3803"; without it, just "19045".
            build = hasValue(UPDATE_BUILD_REVISION_VALUE)
                    ? buildNumber + "." + registryService.getIntValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, UPDATE_BUILD_REVISION_VALUE)
                    : String.valueOf(buildNumber);
        } catch (RuntimeException e) {
            LOGGER.error(stringResource.getString("could.not.get.os.version"), e);
            OsVariant unknown = OsVariant.of(OsVariantType.WINDOWS_UNKNOWN, System.getProperty("os.version"));
            // The product name has its own fallback, so it can still come from the registry when
            // only the version values failed.
            return new OsInfo(readProductName(), unknown, new OsVersion(System.getProperty("os.version", "")),
                    unknown.getFullName(), ManagementFactory.getOperatingSystemMXBean().getArch());
        }

        // GetVersionEx is called only after the version was read, so a failed registry read never
        // reaches it.
        boolean workstation = isWorkstation();
        OsVariant osVariant = toVariant(major, minor, buildNumber, workstation).orElseGet(() -> {
            // The warning and the fallback variant carry version and build joined by a dot, e.g.
            // "10.0" and "17784.1" give "10.0.17784.1".
            LOGGER.warn(stringResource.format("unknown.distro.variant.0", version + "." + build));
            return OsVariant.of(OsVariantType.WINDOWS_UNKNOWN, version + "." + build);
        });
        String name = readProductName();
        // Windows 11 still names itself "Windows 10 ..." in ProductName.
        if (workstation && buildNumber >= WINDOWS_11_FIRST_BUILD) {
            // Server names are left as they are, because server variants are told apart by exact
            // build instead.
            name = name.replace("Windows 10", "Windows 11");
        }
        return new OsInfo(name, osVariant, new OsVersion(version, build), osVariant.getFullName(),
                ManagementFactory.getOperatingSystemMXBean().getArch());
    }

    /**
     * Prefers the DWORD written by Windows 10 and later. Without it, the first part of the legacy
     * string is used, e.g. 6 from "6.3".
     */
    private int readMajorVersion() {
        if (hasValue(MAJOR_VERSION_VALUE)) {
            return registryService.getIntValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, MAJOR_VERSION_VALUE);
        }
        return Integer.parseInt(readLegacyVersion()[0]);
    }

    /**
     * Same as readMajorVersion, but the fallback takes the part after the dot, e.g. 3 from "6.3".
     */
    private int readMinorVersion() {
        if (hasValue(MINOR_VERSION_VALUE)) {
            return registryService.getIntValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, MINOR_VERSION_VALUE);
        }
        return Integer.parseInt(readLegacyVersion()[1]);
    }

    /**
     * Splits e.g. "6.3" into {"6", "3"}. Fewer than two parts throws IllegalStateException, which
     * readInfo turns into the fallback values.
     */
    private String[] readLegacyVersion() {
        String legacy = registryService.getStringValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, LEGACY_VERSION_VALUE);
        String[] parts = legacy.trim().split("\\.");
        Preconditions.checkState(parts.length >= 2, "unexpected version: %s", legacy);
        return parts;
    }

    private boolean hasValue(String valueName) {
        return registryService.valueExists(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, valueName);
    }

    private String readProductName() {
        try {
            return registryService.getStringValue(WindowsRegistryRoot.HKLM, CURRENT_VERSION_KEY, PRODUCT_NAME_VALUE);
        } catch (RuntimeException e) {
            LOGGER.error(stringResource.getString("could.not.get.os.name"), e);
            // os.name is always set by the JVM, e.g. "Windows 10".
            return System.getProperty("os.name", "");
        }
    }

    /**
     * True unless GetVersionEx reports a server or domain controller product type; a failed call
     * counts as workstation.
     */
    private boolean isWorkstation() {
        WinNT.OSVERSIONINFOEX info = new WinNT.OSVERSIONINFOEX();
        // A failed call is logged with the Win32 error code and treated as a workstation.
        if (!kernel32.GetVersionEx(info)) {
            LOGGER.warn("GetVersionEx failed, error {}", kernel32.GetLastError());
            return true;
        }
        return info.getProductType() == WinNT.VER_NT_WORKSTATION;
    }

    /**
     * Maps version numbers and product type to a variant, e.g. 10.0 build 19045 on a workstation
     * to WINDOWS10 and 10.0 build 17763 on a server to WINDOWS2019. Server builds of other
     * releases (e.g. the semi-annual channel) give empty.
     */
    static Optional<OsVariant> toVariant(int major, int minor, int buildNumber, boolean workstation) {
        // Only 6.1 to 6.3 are mapped; any other minor version, and any major below 6, gives empty.
        if (major == 6) {
            switch (minor) {
                case 1: return Optional.of(OsVariant.of(workstation ? OsVariantType.WINDOWS7 : OsVariantType.WINDOWS2008_R2));
                case 2: return Optional.of(OsVariant.of(workstation ? OsVariantType.WINDOWS8 : OsVariantType.WINDOWS2012));
                case 3: return Optional.of(OsVariant.of(workstation ? OsVariantType.WINDOWS8_1 : OsVariantType.WINDOWS2012_R2));
                default: return Optional.empty();
            }
        }
        // Windows 10, Windows 11 and the servers from 2016 on all report 10.0, so the build number
        // tells them apart.
        if (major == 10 && minor == 0) {
            if (workstation) {
                return Optional.of(OsVariant.of(buildNumber >= WINDOWS_11_FIRST_BUILD ? OsVariantType.WINDOWS11 : OsVariantType.WINDOWS10));
            }
            // Servers match by exact build only, so any build other than these three gives empty.
            switch (buildNumber) {
                case SERVER_2016_BUILD: return Optional.of(OsVariant.of(OsVariantType.WINDOWS2016));
                case SERVER_2019_BUILD: return Optional.of(OsVariant.of(OsVariantType.WINDOWS2019));
                case SERVER_2022_BUILD: return Optional.of(OsVariant.of(OsVariantType.WINDOWS2022));
                default: return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
