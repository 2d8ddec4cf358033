/*
 * Holds the version and compatibility details of a running application and derives its short and
 * long version strings. The constructor takes raw manifest values and stores them in final fields
 * that the getters return unchanged. A valid four-part version in the override system property
 * replaces both version strings. The override is read only during construction, so setting the
 * property later does not change an existing instance.
 */
package com.jalvelio.shared.app;

import com.jalvelio.common.app.ClientEdition;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Optional;

/**
 * Holds information about running application.
 *
 * This information is accessible through application JAR manifest file.
 */
public class ApplicationInfo {
    /**
     * System property that replaces the versions given to the constructor when it holds four
     * non-negative integers joined by dots.
     */
    private static final String CLIENT_VERSION_OVERRIDE_PROPERTY = "com.talrotro.clientVersion";

    private final String jarName;
    private final ClientEdition clientEdition;
    private final String clientShortVersion;
    private final String clientLongVersion;
    private final String clientBranch;
    private final boolean displayBranch;
    private final int storagePlatformProtocolVersion;
    private final int brandCompatibilityVersion;
    private final String jreCompatibilityVersion;
    private final String instrumentationKey;

    /**
     * Constructs instance from jarName with the given Client Edition, Version, Build, and Branch
     */
    public ApplicationInfo(String jarName,
                           ClientEdition clientEdition,
                           String clientVersion,
                           String clientBuild,
                           String clientBranch,
                           boolean displayBranch,
                           int storagePlatformProtocolVersion,
                           int brandCompatibilityVersion,
                           String jreCompatibilityVersion,
                           String instrumentationKey) {
        this.jarName = jarName;
        this.clientEdition = clientEdition;
        // The short version is the override without its last part, or else the given version
        // unchanged.
        this.clientShortVersion = getClientVersionOverride(false).orElse(clientVersion);
        this.jreCompatibilityVersion = jreCompatibilityVersion;
        this.instrumentationKey = instrumentationKey;
        this.clientLongVersion = getClientVersionOverride(true).orElse(clientVersion + '.' + clientBuild);
        this.clientBranch = clientBranch;
        this.displayBranch = displayBranch;
        this.storagePlatformProtocolVersion = storagePlatformProtocolVersion;
        this.brandCompatibilityVersion = brandCompatibilityVersion;
    }

    public String getJarName() {
        return jarName;
    }

    public ClientEdition getClientEdition() {
        return clientEdition;
    }

    public String getShortClientVersion() {
        return clientShortVersion;
    }

    public String getLongClientVersion() {
        return clientLongVersion;
    }

    public String getClientBranch() {
        return clientBranch;
    }

    public boolean isDisplayBranch() {
        return displayBranch;
    }

    public int getStoragePlatformProtocolVersion() {
        return storagePlatformProtocolVersion;
    }

    public int getBrandCompatibilityVersion() {
        return brandCompatibilityVersion;
    }

    public String getJreCompatibilityVersion() {
        return jreCompatibilityVersion;
    }

    /**
     * The parser passes null when the manifest has no instrumentation key, and that comes out here
     * as an empty Optional.
     */
    public Optional<String> getInstrumentationKey() {
        return Optional.ofNullable(instrumentationKey);
    }

    /**
     * Checks whether the application running is an official release build.
     * An official release build is one whose long version ends in 1.
     *
     * @return true if the application running is an official release build.
     */
    public boolean isReleaseBuild() {
        return getLongClientVersion().endsWith("1");
    }

    private static Optional<String> getClientVersionOverride(boolean buildPartIncluded) {
        // Override must have four non-negative numeric parts
        String ver = System.getProperty(CLIENT_VERSION_OVERRIDE_PROPERTY);
        if (null == ver) {
            return Optional.empty();
        }

        // Empty parts are kept, so "5.2..1" splits into four parts and then fails parsing on the
        // empty one.
        List<String> values = Splitter.on('.').splitToList(ver);
        if (values.size() != 4) {
            return Optional.empty();
        }
        try {
            for (String val : values) {
                if (Integer.parseInt(val) < 0) {
                    return Optional.empty();
                }
            }
        } catch (NumberFormatException ex) {
            // Any part that is not an integer, including an empty one, rejects the override
            // without an error.
            return Optional.empty();
        }
        if (buildPartIncluded) {
            return Optional.of(ver);
        } else {
            return Optional.of(ver.substring(0, ver.lastIndexOf('.')));
        }
    }
}
