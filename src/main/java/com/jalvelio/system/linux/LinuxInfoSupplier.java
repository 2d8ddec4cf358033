/*
 * Identifies the running Linux distribution and assembles an OsInfo from release files, an
 * injected version supplier and the architecture reported by the JVM. The description comes from
 * the first release file that has one. The variant comes from a distro ID matched against known
 * names. The version comes from OsVersionSupplier; a failure there is logged and replaced by an
 * empty version. The result is built on the first getInfo call and reused afterwards.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.OsVersion;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxInfoSupplier implements OsInfoSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxInfoSupplier.class);

    public interface OsVersionSupplier {
        OsVersion getOsVersion() throws Exception;
    }

    private static final String ID = "ID";
    private static final String PRETTY_NAME = "PRETTY_NAME";
    private static final String DISTRIB_ID = "DISTRIB_ID";
    private static final String DISTRIB_DESCRIPTION = "DISTRIB_DESCRIPTION";

    private final OsVersionSupplier osVersionSupplier;
    private final StringResource stringResource;
    private OsInfo osInfo;

    public LinuxInfoSupplier(OsVersionSupplier osVersionSupplier, StringResource stringResource) {
        this.osVersionSupplier = osVersionSupplier;
        this.stringResource = stringResource;
    }

    @Override
    public OsInfo getInfo() {
        // Built once; later calls return the same object even if the release files change.
        if (osInfo == null) {
            String description = getDescription();
            // The description is read first because getOsVariant needs it for unknown distros.
            osInfo = new OsInfo("linux", getOsVariant(description), getOsVersion(), description,
                    ManagementFactory.getOperatingSystemMXBean().getArch());
        }
        return osInfo;
    }

    /**
     * Any exception from the supplier, checked or unchecked, is logged with the localized message
     * and becomes an empty version, so a version failure does not stop getInfo.
     */
    private OsVersion getOsVersion() {
        OsVersion version;
        try {
            version = osVersionSupplier.getOsVersion();
        } catch (Exception e) {
            LOGGER.error(stringResource.getString("could.not.get.os.version"), e);
            version = new OsVersion("");
        }
        return version;
    }

    private String getDescription() {
        // Prefers PRETTY_NAME from /etc/os-release, then DISTRIB_DESCRIPTION from
        // /etc/lsb-release, then the first line of /etc/redhat-release, else an empty string;
        // because of the nested orElse calls, all three files are read every time.
        return LinuxReleaseInfoReader.readFromOsRelease(PRETTY_NAME)
                .orElse(LinuxReleaseInfoReader.readFromLsbRelease(DISTRIB_DESCRIPTION)
                        .orElse(LinuxReleaseInfoReader.readFromRedHatRelease().orElse("")));
    }

    private OsVariant getOsVariant(String description) {
        // DISTRIB_ID from the upstream lsb-release wins over the os-release ID. Lowercasing with
        // Locale.ROOT lets "Ubuntu" match "ubuntu" whatever the default locale is.
        String distroID = LinuxReleaseInfoReader.readFromUpStreamRelease(DISTRIB_ID)
                .orElse(LinuxReleaseInfoReader.readFromOsRelease(ID)
                        .orElse(""))
                .toLowerCase(Locale.ROOT);
        return parseID(distroID, description);
    }

    private OsVariant parseID(String distroID, String description) {
            return switch(distroID) {
                case "ubuntu" -> OsVariant.of(OsVariantType.UBUNTU);
                case "centos" -> OsVariant.of(OsVariantType.CENTOS);
                case "rhel" -> OsVariant.of(OsVariantType.RHEL);
                case "fedora" -> OsVariant.of(OsVariantType.FEDORA);
                case "rocky" -> OsVariant.of(OsVariantType.ROCKY);
                case "almalinux" -> OsVariant.of(OsVariantType.ALMA);
                case "sles" -> OsVariant.of(OsVariantType.SUSE);
                case "debian" -> OsVariant.of(OsVariantType.DEBIAN);
                case "cloudlinux" -> OsVariant.of(OsVariantType.CLOUD_LINUX);
                default -> {
                    // IDs such as "opensuse-leap" match no exact case, so any ID containing
                    // "opensuse" maps to OPENSUSE.
                    if (distroID.contains("opensuse")) {
                        yield OsVariant.of(OsVariantType.OPENSUSE);
                    } else {
                        LOGGER.warn(stringResource.format("unknown.distro.variant.0", distroID));
                        // An empty or unmatched ID, such as "arch", is logged and becomes
                        // LINUX_UNKNOWN carrying the description.
                        yield OsVariant.of(OsVariantType.LINUX_UNKNOWN, description);
                    }
                }
            };
    }
}
