/*
 * Builds a LinuxFsbSystemInfo whose version is read in a distro-specific way. The OS variant is
 * fixed at construction. getVersion looks up a per-variant reader in variantVersionMap. For
 * CentOS, RHEL and Ubuntu, that reader takes a raw string from a release file and parses it with
 * LinuxFsbVersionParser. Any other variant, a missing file or an unparsable string falls back to
 * the OsInfo version.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This class populates LinuxFsbSystemInfo depending on the type of linux distro
 */
public class LinuxFsbSystemInfoSupplier implements Supplier<LinuxFsbSystemInfo> {

    private final Supplier<OsInfo> infoSupplier;
    private final OsVariant osVariant;
    private final Map<OsVariantType, VersionSupplier> variantVersionMap;

    private interface VersionSupplier {
        String getVersion();
    }

    public LinuxFsbSystemInfoSupplier(LinuxInfoSupplier infoSupplier) {
        variantVersionMap = new HashMap<>();
        // getInfo runs right away, so the variant is resolved once here; later version reads go
        // through infoSupplier, which returns LinuxInfoSupplier's cached OsInfo.
        this.osVariant = infoSupplier.getInfo().getOsVariant();
        this.infoSupplier = infoSupplier::getInfo;
        variantVersionMap.putAll(getVariantVersionMap());
    }

    private Map<OsVariantType, VersionSupplier> getVariantVersionMap() {
        Map<OsVariantType, VersionSupplier> variantMap = new HashMap<>();
        variantMap.put(OsVariantType.CENTOS, this::getCentosVersion);
        variantMap.put(OsVariantType.RHEL, this::getRhelVersion);
        variantMap.put(OsVariantType.UBUNTU, this::getUbuntuVersion);
        return variantMap;
    }

    @Override
    public LinuxFsbSystemInfo get() {
        return new LinuxFsbSystemInfo() {
            @Override
            public OsVariant getOsVariant() {
                return osVariant;
            }

            @Override
            public String getVersion() {
                // Evaluated on each call, not cached: a CENTOS variant reads /etc/redhat-release,
                // while FEDORA has no entry and falls back to readDefaultVersion.
                return variantVersionMap.getOrDefault(osVariant.getVariantType(), LinuxFsbSystemInfoSupplier.this::readDefaultVersion).getVersion();
            }
        };
    }

    String getVersion(Supplier<Optional<String>> versionSupplier, Function<String, Optional<String>> parser) {
        // An empty read skips the parser. The orElse argument is evaluated eagerly, so
        // readDefaultVersion runs even when parsing succeeds.
        return versionSupplier.get().flatMap(parser).orElse(readDefaultVersion());
    }

    private String getUbuntuVersion() {
        return getVersion(this::readUbuntuVersion, LinuxFsbVersionParser::parseUbuntu);
    }

    private String getRhelVersion() {
        return getVersion(this::readRhelVersion, LinuxFsbVersionParser::parseRhel);
    }

    private String getCentosVersion() {
        return getVersion(this::readCentosVersion, LinuxFsbVersionParser::parseCentos);
    }

    public String readDefaultVersion() {
        return infoSupplier.get().getOsVersion().getVersion();
    }

    /**
     * Ubuntu and RHEL both take VERSION from /etc/os-release; for example "7.6 (Maipo)" is parsed
     * to "7.6".
     */
    public Optional<String> readUbuntuVersion() {
        return getOsReleaseVersion();
    }

    public Optional<String> readRhelVersion() {
        return getOsReleaseVersion();
    }

    /**
     * CentOS uses the first line of /etc/redhat-release with its double quotes removed, such as
     * "CentOS Linux release 7.5.1804 (Core)", which parses to "7.5.1804".
     */
    public Optional<String> readCentosVersion() {
        return LinuxReleaseInfoReader.readFromRedHatRelease();
    }

    private Optional<String> getOsReleaseVersion() {
        return LinuxReleaseInfoReader.readFromOsRelease("VERSION");
    }
}
