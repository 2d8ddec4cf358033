/*
 * Supplies the OS version string, preferring DISTRIB_RELEASE from
 * /etc/upstream-release/lsb-release over VERSION_ID from /etc/os-release, and gives an empty
 * version when neither is found.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.OsVersion;

public class LinuxVersionSupplier implements LinuxInfoSupplier.OsVersionSupplier {

    private static final String DISTRIB_RELEASE = "DISTRIB_RELEASE";
    private static final String VERSION_ID = "VERSION_ID";

    @Override
    public OsVersion getOsVersion() {
        String versionString = LinuxReleaseInfoReader.readFromUpStreamRelease(DISTRIB_RELEASE)
                .orElse(LinuxReleaseInfoReader.readFromOsRelease(VERSION_ID)
                        .orElse(""));
        return new OsVersion(versionString);
    }
}
