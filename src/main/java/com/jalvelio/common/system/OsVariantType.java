/*
 * Enumerates known Windows, Linux distribution, macOS and AIX variants, each carrying a display
 * name. OsVariant reads that name and a lower-case identifier through package-private accessors.
 */
package com.jalvelio.common.system;

import java.util.Locale;

public enum OsVariantType {
    // Windows
    WINDOWS7("Windows 7"),
    WINDOWS8("Windows 8"),
    WINDOWS8_1("Windows 8.1"),
    WINDOWS10("Windows 10"),
    WINDOWS11("Windows 11"),
    WINDOWS2008_R2("Windows Server 2008 R2"),
    WINDOWS2012("Windows Server 2012"),
    WINDOWS2012_R2("Windows Server 2012 R2"),
    WINDOWS2016("Windows Server 2016"),
    WINDOWS2019("Windows Server 2019"),
    WINDOWS2022("Windows Server 2022"),
    WINDOWS2025("Windows Server 2025"),

    /**
     * Windows, Linux and macOS each have an UNKNOWN constant for releases not listed; AIX has
     * none.
     */
    WINDOWS_UNKNOWN("Windows Unknown"),

    // Linux (Distributions)

    UBUNTU("Linux Ubuntu"),
    CENTOS("Linux CentOS"),
    RHEL("Linux Red Hat Enterprise Linux"),
    FEDORA("Linux Fedora"),
    ROCKY("Linux Rocky Linux"),
    ALMA("Linux Alma Linux"),
    SUSE("Linux SUSE"),
    OPENSUSE("Linux openSUSE"),
    DEBIAN("Linux Debian"),
    CLOUD_LINUX("Linux CloudLinux"),

    LINUX_UNKNOWN("Linux Unknown"),

    // macOS versions
    MACOS_TAHOE("macOS 26 Tahoe"),
    MACOS_SEQUOIA("macOS 15 Sequoia"),
    MACOS_SONOMA("macOS 14 Sonoma"),
    MACOS_VENTURA("macOS 13 Ventura"),
    MACOS_MONTEREY("macOS 12 Monterey"),
    MACOS_BIG_SUR("macOS 11 Big Sur"),
    MACOS_CATALINA("macOS 10.15 Catalina"),
    MACOS_MOJAVE("macOS 10.14 Mojave"),
    MACOS_HIGH_SIERRA("macOS 10.13 High Sierra"),
    MACOS_SIERRA("macOS 10.12 Sierra"),
    MACOS_UNKNOWN("macOS Unknown"),

    // AIX, whose release is told by its version
    AIX("AIX");

    private final String fullName;

    OsVariantType(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Package-private, so only code in this package reads the display name.
     */
    String getFullName() {
        return this.fullName;
    }

    String getVariantName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
