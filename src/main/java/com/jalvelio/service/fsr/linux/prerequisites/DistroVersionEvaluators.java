/*
 * Groups the version evaluators used by the Linux prerequisite checks. Each nested class only
 * fixes its list of supported versions and hands it to a base class that does the matching. Four
 * of them pass integer major versions; Ubuntu passes exact version strings instead.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import java.util.List;

final class DistroVersionEvaluators {

    static class RhelVersionEvaluator extends ByMajorDistroVersionEvaluator {

        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(7, 8);

        RhelVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }

    }

    static class CentosVersionEvaluator extends ByMajorDistroVersionEvaluator {

        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(7, 8);

        CentosVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }

    /**
     * Ubuntu is listed by release strings such as "18.04" rather than by major numbers, so the
     * constructor also passes DistroVersionUtils::extractMajorMinorStringFromVersion to the
     * ByVersionList base.
     */
    static class UbuntuVersionEvaluator extends DistroVersionEvaluator.ByVersionList {

        static final List<String> SUPPORTED_VERSIONS = List.of("16.04", "18.04", "20.04", "22.04", "24.04", "26.04");

        UbuntuVersionEvaluator() {
            super(DistroVersionUtils::extractMajorMinorStringFromVersion, SUPPORTED_VERSIONS);
        }

    }

    static class SuseVersionEvaluator extends ByMajorDistroVersionEvaluator {

        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(12, 15);

        SuseVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }

    static class OpenSuseVersionEvaluator extends ByMajorDistroVersionEvaluator {

        /**
         * OpenSUSE accepts only major version 15, while SUSE also accepts 12.
         */
        static final List<Integer> SUPPORTED_MAJOR_VERSIONS = List.of(15);

        OpenSuseVersionEvaluator() {
            super(SUPPORTED_MAJOR_VERSIONS);
        }
    }
}
