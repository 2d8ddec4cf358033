package com.jalvelio.service.fsr.linux.prerequisites;

import java.util.List;

final class DistroVersionEvaluators {

    // Supported on major versions 7.x and 8.x.
    static class RhelVersionEvaluator extends ByMajorDistroVersionEvaluator {
        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(7, 8);

        RhelVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }

    // Supported on major versions 7.x and 8.x.
    static class CentosVersionEvaluator extends ByMajorDistroVersionEvaluator {
        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(7, 8);

        CentosVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }

    // Supported in 16.04, 18.04, 20.04 - all LTS versions.
    static class UbuntuVersionEvaluator extends DistroVersionEvaluator.ByVersionList {
        static final List<String> SUPPORTED_VERSIONS = List.of("16.04", "18.04", "20.04");

        UbuntuVersionEvaluator() {
            super(DistroVersionUtils::extractMajorMinorStringFromVersion, SUPPORTED_VERSIONS);
        }
    }

    // Supported on major versions 12.x and 15.x.
    static class SuseVersionEvaluator extends ByMajorDistroVersionEvaluator {
        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(12, 15);

        SuseVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }

    // Supported on major versions 15.x
    static class OpenSuseVersionEvaluator extends ByMajorDistroVersionEvaluator {
        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(15);

        OpenSuseVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }
}
