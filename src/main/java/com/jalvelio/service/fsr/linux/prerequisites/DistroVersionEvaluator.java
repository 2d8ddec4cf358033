/*
 * Contract for deciding whether a distribution version string is supported. UNSUPPORTED rejects
 * every version. ByVersionList first translates the version, then looks for an exact string match,
 * so a translation that returns empty means the version is unsupported.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

interface DistroVersionEvaluator {
    DistroVersionEvaluator UNSUPPORTED = OsVersion -> false;

    boolean supportsVersion(String version);

    class ByVersionList implements DistroVersionEvaluator {
        private final Function<String, Optional<String>> versionTranslator;
        private final List<String> supportedVersions;

        ByVersionList(Function<String, Optional<String>> versionTranslator, List<String> supportedVersions) {
            this.versionTranslator = versionTranslator;
            this.supportedVersions = supportedVersions;
        }

        /**
         * Returns an immutable copy, so callers cannot change the list the evaluator matches
         * against.
         */
        List<String> getSupportedVersions() {
            return ImmutableList.copyOf(supportedVersions);
        }

        @Override
        public boolean supportsVersion(String version) {
            return versionTranslator.apply(version).map(supportedVersions::contains).orElse(false);
        }
    }
}
