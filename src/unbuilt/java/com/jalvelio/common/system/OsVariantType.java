package com.jalvelio.common.system;

import java.util.Locale;

/**
 * Calculated enum of operating system variants, for those that match up with a specific
 * version. Methodology for classifying them should distinguish as best as possible while
 * not going completely incontrol with branches.  The <code>*_UNKNOWN</code> classification
 * is left for:
 * <ol>
 *     <li>
 *         Any new OS variant which has not been added to this list, usually indicating
 *         that it's a newly released variant which has not been accounted for.
 *     </li>
 *     <li>
 *         Any scenario where distribution cannot be ascertained for whatever reason,
 *         including shenanigans involving virtualisation through unsupported means.
 *     </li>
 * </ol>
 */
public enum OsVariantType
{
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
    /**
     * Each family ends in its own *_UNKNOWN constant, so a variant that cannot be matched still
     * keeps its OS family.
     */
    WINDOWS_UNKNOWN("Windows Unknown"),

    UBUNTU("Linux Ubuntu"),
    CENTOS("Linux CentOS"),
    RHEL("Linux Redhat Enterprise Linux"),
    SUSE("Linux SUSE"),
    OPENSUSE("Linux openSUSE"),
    DEBIAN("Linux Debian"),
    LINUX_UNKNOWN("Linux Unknown"),

    /**
     * The macOS constants run newest first, unlike the Windows ones, so ordinal() or compareTo()
     * does not give release order across families.
     */
    MACOS_SONOMA("macOS 14 Sonoma"),
    MACOS_VENTURA("macOS 13 Ventura"),
    MACOS_MONTEREY("macOS 12 Monterey"),
    MACOS_BIG_SUR("macOS 11 Big Sur"),
    MACOS_CATALINA("macOS 10.15 Catalina"),
    MACOS_MOJAVE("macOS 10.14 Mojave"),
    MACOS_HIGH_SIERRA("macOS 10.13 High Sierra"),
    MACOS_SIERRA("macOS 10.12 Sierra"),
    MACOS_UNKNOWN("macOS Unknown");

    /**
     * The proper, long name of the OS release.
     */
    private final String fullName;

    /**
     * Each full name is fixed per constant and is separate from the lower-cased variant name.
     */
    OsVariantType(String fullName)
    {
        this.fullName = fullName;
    }

    /**
     * Gets the {@link #fullName}.
     * @return The proper, long name of the OS release.
     */
    String getFullName()
    {
        return this.fullName;
    }

    /**
     * Gets the variant identifier, the lower-cased constant name.
     * @return The variant identifier.
     */
    String getVariantName()
    {
        return this.name().toLowerCase( Locale.ROOT );
    }
}
