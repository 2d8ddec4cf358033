/*
 * Reads the macOS system info map once, through OsxSystemInfoReader, and builds a cached OsInfo
 * from it. The name comes from the map, and the version comes from the map's version and build
 * entries. The variant and the description are both derived from the version string. The
 * architecture comes from the JVM's operating system bean. Read failures and missing keys are
 * logged and replaced by empty values, so getInfo itself does not throw.
 */
package com.jalvelio.system.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVersion;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsxInfoSupplier implements OsInfoSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(OsxInfoSupplier.class);
    public static final String PRODUCT_NAME_KEY = "ProductName";
    public static final String VERSION_KEY = "ProductVersion";
    public static final String BUILD_VERSION_KEY = "ProductBuildVersion";

    private final StringResource stringResource;
    /**
     * Stays null until the first getInfo call, then holds the result that is returned on every
     * later call.
     */
    private OsInfo osInfo;

    public OsxInfoSupplier(StringResource stringResource) {
        this.stringResource = stringResource;
    }

    @Override
    public OsInfo getInfo() {
        if (osInfo == null) {
            var systemInfoData = readSystemInfoData();
            // Several of these getters go through getOsVersion, so a missing version key is logged
            // more than once for one build.
            osInfo = new OsInfo(
                getOsName(systemInfoData),
                getOsVariant(systemInfoData),
                getOsVersion(systemInfoData),
                getDescription(systemInfoData),
                ManagementFactory.getOperatingSystemMXBean().getArch()
            );
        }

        return osInfo;
    }

    private Map<String, String> readSystemInfoData() {
        try {
            return OsxSystemInfoReader.readFromCoreServices();
        } catch (Exception e) {
            LOGGER.error(stringResource.getString("could.not.get.os.system.info"), e);
            // Any exception from the reader ends here, and the empty map sends every getter to its
            // fallback branch.
            return Collections.emptyMap();
        }
    }

    private String getOsName(Map<String, String> systemInfoData) {
        if (!systemInfoData.isEmpty() && systemInfoData.containsKey(PRODUCT_NAME_KEY)) {
            return systemInfoData.get(PRODUCT_NAME_KEY);
        } else {
            LOGGER.error(stringResource.getString("could.not.get.os.name"));
            // A missing name yields an empty string rather than null.
            return "";
        }
    }

    private OsVersion getOsVersion(Map<String, String> systemInfoData) {
        if (!systemInfoData.isEmpty() && systemInfoData.containsKey(VERSION_KEY)) {
            String versionString = systemInfoData.get(VERSION_KEY);
            String buildString = "";
            if (systemInfoData.containsKey(BUILD_VERSION_KEY)) {
                buildString = systemInfoData.get(BUILD_VERSION_KEY);
            }
            // A missing or empty build entry selects the single-argument OsVersion constructor, so
            // an empty build string is never stored.
            return buildString.isEmpty() ? new OsVersion(versionString) : new OsVersion(versionString, buildString);
        } else {
            LOGGER.error(stringResource.getString("could.not.get.os.version"));
            return new OsVersion("");
        }
    }

    private String getDescription(Map<String, String> systemInfoData) {
        // The description is the variant's full name, so it follows the version string rather than
        // the ProductName entry.
        return getOsVariant(systemInfoData).getFullName();
    }

    private OsVariant getOsVariant(Map<String, String> systemInfoData) {
        String systemVersion = getOsVersion(systemInfoData).getVersion();
        return parseID(systemVersion);
    }

    /**
     * Determines the OsVariant-description
     * @param distroID OS version string as reported by the system
     * @return OsVariant which is either set to the found description or to unknown
     */
    private OsVariant parseID(String distroID) {
        // Keep only the first two version components, e.g. "10.15.7" -> "10.15"
        Pattern osVersionPattern = Pattern.compile("^(.*?[.].*?)[.].*");
        // The pattern matches only strings with at least two dots. For example, "10.15.7" matches
        // with group "10.15", while "11.2" does not match and is kept as is.
        Matcher matcher = osVersionPattern.matcher(distroID);
        String distroIDPrepared;
        if (matcher.find()) {
            distroIDPrepared = matcher.group(1);
        } else {
            distroIDPrepared = distroID;
        }
        // From version 11 on, the major component alone identifies the release
        if (distroIDPrepared.startsWith("11.") || distroIDPrepared.startsWith("12.")) {
            // For example, "11.2" becomes "11.0" and "12.3" becomes "12.0", so every 11.x and 12.x
            // maps to a single case.
            distroIDPrepared = distroIDPrepared.substring(0, distroIDPrepared.indexOf('.')) + ".0";
        }

        switch (distroIDPrepared) {
            case "10.12":
                return OsVariant.MACOS_SIERRA;
            case "10.13":
                return OsVariant.MACOS_HIGH_SIERRA;
            case "10.14":
                return OsVariant.MACOS_MOJAVE;
            case "10.15":
                return OsVariant.MACOS_CATALINA;
            // Big Sur can also report itself as "10.16", so both strings select the same variant.
            case "11.0":
            // fall through:
            case "10.16":
                return OsVariant.MACOS_BIG_SUR;
            case "12.0":
                return OsVariant.MACOS_MONTEREY;
            default:
                // An empty version, or any release not listed, such as "13.1", ends here, and the
                // warning shows the raw version string.
                LOGGER.warn(stringResource.format("unknown.distro.variant.0", distroID));
                return OsVariant.MACOS_UNKNOWN;
        }
    }

    public interface OsVersionSupplier {
        OsVersion getOsVersion() throws Exception;
    }
}
