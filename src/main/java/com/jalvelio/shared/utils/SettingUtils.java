package com.jalvelio.shared.utils;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing of setting values.
 */
public class SettingUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingUtils.class);

    /**
     * Separates the paths of a path-list setting; ':' would clash with drive letters and ','
     * with names such as VSS writer names.
     */
    private static final Splitter PATH_LIST_SPLITTER = Splitter.on(';').trimResults().omitEmptyStrings();

    private SettingUtils() {
    }

    /**
     * Parses a ';'-separated list of tree paths, e.g. "System State/Writer A;C:/Temp", in the
     * order given. Blank entries are skipped, and so is an entry that is not a valid tree path,
     * with a warning; a null or blank value gives an empty list.
     */
    public static List<TreePath> getTreePaths(TreePathFactory treePathFactory, String value) {
        List<TreePath> paths = new ArrayList<>();
        // Null is caught here because the Guava splitter throws on it; blank text already yields
        // nothing through omitEmptyStrings.
        if (value == null) {
            return paths;
        }
        for (String entry : PATH_LIST_SPLITTER.split(value)) {
            try {
                // Only IllegalArgumentException is caught, so any other failure from parse ends
                // the whole call.
                paths.add(treePathFactory.parse(entry));
            } catch (IllegalArgumentException e) {
                // The exception is passed last, so SLF4J logs its stack trace along with the
                // entry.
                LOGGER.warn("Ignoring invalid path '{}' in setting value", entry, e);
            }
        }
        return paths;
    }
}
