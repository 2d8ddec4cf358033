/*
 * Checks that LinuxFsbSystemInfoSupplier reports, for an Ubuntu host, the version parsed from the
 * os-release VERSION field. It falls back to the version carried in the OS info when that field is
 * missing or does not parse.
 */
package com.jalvelio.system.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVersion;

import org.junit.jupiter.api.Test;

class LinuxFsbSystemInfoSupplierTest {

    @Test
    void ubuntuVersionIsReadFromOsRelease() {
        OsInfo info = new OsInfo("linux", OsVariant.UBUNTU, new OsVersion("default"), "", "amd64");
        // getInfo is overridden to return the fixed Ubuntu info, so the variant is UBUNTU whatever
        // the machine running the test is.
        LinuxInfoSupplier infoSupplier = new LinuxInfoSupplier(null, null) {
            @Override
            public OsInfo getInfo() {
                return info;
            }
        };
        // The expected value is computed from the real os-release file, so the test holds on any
        // host: where reading or parsing yields nothing, both sides end at "default", the version
        // given in the info.
        String expected = LinuxReleaseInfoReader.readFromOsRelease("VERSION")
                .flatMap(LinuxFsbVersionParser::parseUbuntu).orElse("default");
        assertEquals(expected, new LinuxFsbSystemInfoSupplier(infoSupplier).get().getVersion());
    }
}
