package com.jalvelio.system.osx;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the macOS release description ({@code ProductName}, {@code ProductVersion},
 * {@code ProductBuildVersion}, ...) from the CoreServices {@code SystemVersion.plist}.
 */
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public final class OsxSystemInfoReader {

    /** The plist that {@code sw_vers} reads. */
    private static final Path CORE_SERVICES_SYSTEM_VERSION_PLIST =
        Paths.get("/System/Library/CoreServices/SystemVersion.plist");

    /**
     * Static methods only; never instantiated.
     */
    private OsxSystemInfoReader() {
    }

    /**
     * Reads the string entries of {@code /System/Library/CoreServices/SystemVersion.plist}.
     *
     * @return the plist's string keys and values, in the plist's order
     * @throws Exception if the file cannot be read or parsed, or its root is not a dictionary
     */
    public static Map<String, String> readFromCoreServices() throws Exception {
        return readFrom(CORE_SERVICES_SYSTEM_VERSION_PLIST);
    }

    /**
     * Reads the string entries of a property list whose root is a dictionary (XML, binary or ASCII
     * format). Entries whose values are not strings (arrays, dictionaries, numbers, dates) are left
     * out.
     */
    @VisibleForTesting
    static Map<String, String> readFrom(Path plistPath) throws Exception {
        final NSObject root = PropertyListParser.parse(plistPath);
        // Fails with IllegalStateException before the cast below could throw ClassCastException.
        Preconditions.checkState(root instanceof NSDictionary,
            "root of %s is not a dictionary", plistPath);

        // LinkedHashMap keeps the order in which the dictionary's entrySet yields the keys.
        final Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).entrySet()) {
            // Keys with non-string values are absent from the result rather than mapped to null,
            // so a numeric value is never turned into text.
            if (entry.getValue() instanceof NSString) {
                result.put(entry.getKey(), ((NSString) entry.getValue()).getContent());
            }
        }
        return result;
    }
}
