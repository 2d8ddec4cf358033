/*
 * Classifies path root names by prefix: any name starting with the \\?\ prefix is special, and
 * volume-GUID and global-root names are recognized among them regardless of letter case.
 */
package com.jalvelio.common;

import com.jalvelio.common.treepath.TreePath;

public class SpecialPath {

    private static final String PREFIX = "\\\\?\\";
    private static final String VOLUME_GUID_PREFIX = PREFIX + "volume{";
    private static final String GLOBAL_ROOT_PREFIX = PREFIX + "globalroot";


    public static String getPrefix() {
        return PREFIX;
    }

    public static boolean isSpecialPath(final String rootName) {
        return rootName.startsWith(getPrefix());
    }

    public static boolean isSpecialPath(final TreePath rootPath) {
        return isSpecialPath(rootPath.getRoot().getName());
    }

    /**
     * Lower-casing the name lets "Volume{" match, since the stored prefixes are all lower case.
     */
    public static boolean isVolumeGuidPath(final String rootName) {
        return rootName.toLowerCase().startsWith(VOLUME_GUID_PREFIX);
    }

    public static boolean isGlobalRootPath(final String rootName) {
        return rootName.toLowerCase().startsWith(GLOBAL_ROOT_PREFIX);
    }
}
