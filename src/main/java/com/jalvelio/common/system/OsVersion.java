/*
 * Holds a version string and an optional build; the one-argument constructor leaves the build
 * empty.
 */
package com.jalvelio.common.system;

import java.util.Optional;

public class OsVersion {
    private final String version;
    private final Optional<String> build;

    public OsVersion(String version) {
        this.version = version;
        this.build = Optional.empty();
    }

    public OsVersion(String version, String build) {
        this.version = version;
        // Optional.of rejects a null build, so callers without a build use the other constructor.
        this.build = Optional.of(build);
    }

    public String getVersion() {
        return version;
    }

    public Optional<String> getBuild() {
        return build;
    }
}
