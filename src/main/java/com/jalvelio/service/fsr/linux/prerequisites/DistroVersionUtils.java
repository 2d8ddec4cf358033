/*
 * Parses a version string into a major part and an optional minor part. It keeps both the original
 * digit strings and their int values.
 */
package com.jalvelio.service.fsr.linux.prerequisites;

import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DistroVersionUtils {

    /**
     * The raw strings are kept so that toString preserves leading zeros, which the ints lose: "04"
     * gives minor 4 but still prints as "04".
     */
    static final class MajorMinorVersion {
        private final String majorPart;
        private final String minorPart;

        private final int major;
        private final int minor;

        MajorMinorVersion(String majorPart, String minorPart) throws NumberFormatException {
            this.majorPart = majorPart;
            this.minorPart = minorPart;
            major = Integer.parseInt(majorPart);
            // A missing minor part becomes 0 and is left out of toString. So "7" gives major 7,
            // minor 0 and prints as "7". Digit runs too long for an int throw
            // NumberFormatException.
            minor = minorPart.isEmpty() ? 0 : Integer.parseInt(minorPart);
        }

        @Override
        public String toString() {
            String appendedMinor = minorPart.isEmpty() ? "" : "." + minorPart;
            return majorPart + appendedMinor;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }
    }

    static Optional<MajorMinorVersion> extractMajorMinorFromVersion(String systemVersion) {
        // Leading digits form the major part, optionally followed by a dot and digits forming the minor part.
        Matcher regexMatcher = Pattern.compile("(?<!\\.)(^\\d+){1}\\.{0,1}(\\d+){0,1}").matcher(systemVersion);
        // The pattern has exactly two capture groups, major and minor. group(1) and group(2)
        // depend on that.
        Preconditions.checkState(regexMatcher.groupCount() == 2);
        // The ^ anchor means the digits must start the string: "v7" gives empty. "18.04.5" gives
        // "18" and "04", so extra parts are dropped. "7." leaves group 2 null, so the minor part
        // is "".
        if (regexMatcher.find()) {
            Optional<String> majorPart = Optional.ofNullable(regexMatcher.group(1));
            if (majorPart.isPresent()) {
                Optional<String> minorPart = Optional.ofNullable(regexMatcher.group(2));
                return Optional.of(new MajorMinorVersion(majorPart.get(), minorPart.orElse("")));
            }
        }
        return Optional.empty();
    }

    static Optional<String> extractMajorMinorStringFromVersion(String systemVersion) {
        return extractMajorMinorFromVersion(systemVersion).map(MajorMinorVersion::toString);
    }

}
