package com.jalvelio.system.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.common.system.OsVariant;
import com.jalvelio.common.system.OsVariantType;
import com.jalvelio.common.system.OsVersion;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link OsInfoSupplier} interface for macOS operating systems.
 * <p>
 * This class reads operating system information through {@link OsxSystemInfoReader}.
 * <p>
 * The {@link OsInfo} instance is created on first access and cached afterwards.
 *
 * @see OsInfoSupplier
 */
public class OsxInfoSupplier implements OsInfoSupplier {
    private static final Logger LOGGER = LoggerFactory.getLogger(OsxInfoSupplier.class);
    public static final String PRODUCT_NAME_KEY = "ProductName";
    public static final String VERSION_KEY = "ProductVersion";
    public static final String BUILD_VERSION_KEY = "ProductBuildVersion";
    private final StringResource stringResource;
    private OsInfo osInfo;

    public OsxInfoSupplier(StringResource stringResource) {
        this.stringResource = stringResource;
    }

    /**
     * Retrieves information about the macOS operating system.
     * <p>
     * This method creates the {@link OsInfo} instance on first call and caches it for future calls.
     *
     * @return information about the macOS operating system
     */
    @Override
    public OsInfo getInfo() {
        // The result is cached even when reading failed, so an empty name or version persists for
        // the life of this instance.
        if (osInfo == null) {
            Map<String, String> systemInfoData = readSystemInfoData();
            OsVersion osVersion = getOsVersion(systemInfoData);
            OsVariant osVariant = getOsVariant(osVersion);

            // The architecture comes from the JVM, not from the system info map.
            osInfo = new OsInfo(getOsName(systemInfoData), osVariant, osVersion, osVariant.getFullName(), ManagementFactory.getOperatingSystemMXBean().getArch());
        }
        return osInfo;
    }

    private Map<String, String> readSystemInfoData() {
        try {
            // Any failure is logged and replaced by an empty map. The getters below then fall back
            // to empty values instead of throwing.
            return OsxSystemInfoReader.readFromCoreServices();
        } catch (Exception e) {
            LOGGER.error(stringResource.getString("could.not.get.os.system.info"), e);
            return Collections.emptyMap();
        }
    }

    private String getOsName(Map<String, String> systemInfoData) {
        if (systemInfoData.isEmpty() || !systemInfoData.containsKey(PRODUCT_NAME_KEY)) {
            LOGGER.error(stringResource.getString("could.not.get.os.name"));
            // An empty string rather than null is returned, so OsInfo always receives a non-null
            // name.
            return "";
        }
        return systemInfoData.get(PRODUCT_NAME_KEY);
    }

    private OsVersion getOsVersion(Map<String, String> systemInfoData) {
        if (systemInfoData.isEmpty() || !systemInfoData.containsKey(VERSION_KEY)) {
            LOGGER.error(stringResource.getString("could.not.get.os.version"));
            // An empty version still flows through parseID and ends up as MACOS_UNKNOWN with an
            // empty version string.
            return new OsVersion("");
        }
        String versionString = systemInfoData.get(VERSION_KEY);
        // for "10.16" the version reported by the JVM is used instead
        if (versionString.equals("10.16")) {
            versionString = ManagementFactory.getOperatingSystemMXBean().getVersion();
        }
        String buildString = "";
        if (systemInfoData.containsKey(BUILD_VERSION_KEY)) {
            buildString = systemInfoData.get(BUILD_VERSION_KEY);
        }
        // A missing or empty build value selects the version-only constructor.
        return buildString.isEmpty() ? new OsVersion(versionString) : new OsVersion(versionString, buildString);
    }

    private OsVariant getOsVariant(OsVersion osVersion) {
        String systemVersion = osVersion.getVersion();
        return OsxInfoSupplier.parseID(systemVersion).orElseGet(() -> {
            LOGGER.warn(stringResource.format("unknown.distro.variant.0", systemVersion));
            // The unknown variant keeps the raw version string so it stays visible to callers.
            return OsVariant.of(OsVariantType.MACOS_UNKNOWN, systemVersion);
        });
    }

    /**
     * Interface for objects that can provide macOS version information.
     */
    public interface OsVersionSupplier {
        /**
         * Returns the version of the macOS operating system.
         *
         * @return the version of the macOS operating system
         * @throws Exception if the version cannot be determined
         */
        OsVersion getOsVersion() throws Exception;
    }


    /**
     * Matches major, minor & patch versions from OS version
     * <p>
     * Tries to match:
     * <ul>
     * <li>{@code [(major).][(minor).](patch)}</li>
     * <li>{@code [(major).][(minor).]*}</li>
     * </ul>
     * where {@code [(any)]} indicates optional {@code (any)} and {@code (any)} an integer number
     */
    @SuppressWarnings("RegExpSimplifiable")
    public static Optional<OsVariant> parseID(String distroID) {
        final Pattern osVersionPattern = Pattern.compile("^(?:(\\d+)\\.)?(?:(\\d+)\\.)?(\\*|\\d+)$");

        String distroMinorIDPrepared;
        String distroMajorIDPrepared;

        // find() behaves like a full match here because the pattern is anchored at both ends. For
        // "14.2.1", group 1 is "14", group 2 is "2" and group 3 is "1". For "14.2", group 2 stays
        // null and "2" lands in group 3.
        final Matcher matcher = osVersionPattern.matcher(distroID);
        if (matcher.find()) {
            distroMajorIDPrepared = matcher.group(1);
            distroMinorIDPrepared = matcher.group(2);
            // With a single number such as "14", only group 3 matches, so the whole match becomes
            // the major part.
            if (distroMajorIDPrepared == null) {
                distroMajorIDPrepared = matcher.group(0);
            }
        } else {
            distroMajorIDPrepared = distroID;
            distroMinorIDPrepared = distroID;
        }

        if (distroMajorIDPrepared != null) {
            // @formatter:off
        switch (distroMajorIDPrepared) {
            case "14": return Optional.of(OsVariant.of(OsVariantType.MACOS_SONOMA));
            case "13": return Optional.of(OsVariant.of(OsVariantType.MACOS_VENTURA));
            case "12": return Optional.of(OsVariant.of(OsVariantType.MACOS_MONTEREY));
            case "11": return Optional.of(OsVariant.of(OsVariantType.MACOS_BIG_SUR));
            case "10":
                // For a two-part "10.15", the minor number sits in group 3 rather than group 2, so
                // it is taken from there. This is reached only after a successful match, because
                // an unmatched input leaves the minor part non-null.
                if (distroMinorIDPrepared == null) distroMinorIDPrepared = matcher.group(3);
                if (distroMinorIDPrepared != null) switch (distroMinorIDPrepared) {
                    // "10.16" is the compatibility version reported for Big Sur, so it maps to the
                    // same variant as major "11".
                    case "16": return Optional.of(OsVariant.of(OsVariantType.MACOS_BIG_SUR));
                    case "15": return Optional.of(OsVariant.of(OsVariantType.MACOS_CATALINA));
                    case "14": return Optional.of(OsVariant.of(OsVariantType.MACOS_MOJAVE));
                    case "13": return Optional.of(OsVariant.of(OsVariantType.MACOS_HIGH_SIERRA));
                    case "12": return Optional.of(OsVariant.of(OsVariantType.MACOS_SIERRA));
                }
                break;
        }
            // @formatter:on
        }
        // Unknown majors, or a "10" with an unlisted minor, give an empty result. getOsVariant
        // then turns that into MACOS_UNKNOWN.
        return Optional.empty();
    }

}
