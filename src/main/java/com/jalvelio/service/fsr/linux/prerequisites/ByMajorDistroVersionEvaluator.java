/*
 * Accepts a version string when its leading major number is one of the configured majors. For
 * example, "8.4" passes with [7, 8], while a string without leading digits is rejected.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import java.util.List;

public class ByMajorDistroVersionEvaluator implements DistroVersionEvaluator {

    private final List<Integer> supportedMajorVersions;

    ByMajorDistroVersionEvaluator(List<Integer> supportedMajorVersions) {
        this.supportedMajorVersions = supportedMajorVersions;
    }

    @Override
    public boolean supportsVersion(String version) {
        return DistroVersionUtils.extractMajorMinorFromVersion(version)
                .map(DistroVersionUtils.MajorMinorVersion::getMajor)
                .map(supportedMajorVersions::contains)
                .orElse(false);
    }
}
