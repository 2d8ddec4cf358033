package com.jalvelio.system.linux;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LinuxFsbVersionParser {

    // e.g. "CentOS Linux release 7.5.1804 (Core)"
    static Optional<String> parseCentos(String decoratedVersion) {
        // Takes up to three numeric parts after the prefix, so "CentOS Linux release 7.5.1804
        // (Core)" gives "7.5.1804"; matching ignores case.
        Pattern regexPattern = Pattern.compile("CentOS Linux release (\\d+(\\.\\d+){0,2})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regexPattern.matcher(decoratedVersion);
        // the pattern has two capturing groups; group 1 holds the full version number
        if (matcher.groupCount() > 1 && matcher.find()) {
            return Optional.of(matcher.group(1));
        }

        return Optional.empty();
    }

    // e.g. "7.6 (Maipo)"
    static Optional<String> parseRhel(String decoratedVersion) {
        return parseOsRelease(decoratedVersion);
    }

    // eg. "18.04" or "18.04.123"
    static Optional<String> parseUbuntu(String decoratedVersion) {
        return parseOsRelease(decoratedVersion);
    }

    //check for a leading version, eg 1, 1.1 or 1.1.1
    private static Optional<String> parseOsRelease(String osReleaseDecorated) {
        // Anchored at the start, so "7.6 (Maipo)" gives "7.6", while a value with a leading word
        // gives empty; a fourth numeric part is dropped.
        Pattern regexPattern = Pattern.compile("^\\d+(\\.\\d+){0,2}");
        Matcher matcher = regexPattern.matcher(osReleaseDecorated);
        // groupCount is always 1 here, so only find() decides.
        if (matcher.groupCount() > 0 && matcher.find()) {
            return Optional.of(matcher.group());
        }

        return Optional.empty();
    }
}
