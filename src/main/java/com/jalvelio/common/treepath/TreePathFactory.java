/*
 * Turns path strings and name arrays into TreePath chains that all share this factory's case
 * sensitivity. parse classifies a string in a fixed order: special volume paths, UNC shares,
 * PLUGIN: paths, then plain paths. Each special form folds its leading elements into one root name
 * and appends the rest as children. The separator set is fixed once per JVM from the os.name
 * property and is used by trimming, splitting and every parser.
 */
package com.jalvelio.common.treepath;

import com.jalvelio.common.IllegalTreePathFormatException;
import com.jalvelio.common.SpecialPath;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

public class TreePathFactory {
    /**
     * Matches path separators: '/' everywhere, and also '\' unless running on Linux
     */
    private static final CharMatcher PATH_SEPARATOR_MATCHER;

    /**
     * Splits at every matched separator and keeps empty strings, so doubled or leading separators
     * produce empty-named elements.
     */
    private static final Splitter PATH_SPLITTER;

    static {
        CharMatcher charMatcher = CharMatcher.is('/');
        String osName = System.getProperty("os.name");
        // Any OS name lacking "nux" also counts the backslash as a separator; on Linux a backslash
        // stays part of a name.
        if (!osName.contains("nux")) {
            charMatcher = charMatcher.or(CharMatcher.is('\\'));
        }
        PATH_SEPARATOR_MATCHER = charMatcher;
        PATH_SPLITTER = Splitter.on(PATH_SEPARATOR_MATCHER);
    }

    private final boolean caseSensitive;
    /**
     * Shared empty path from TreePath; every path built here starts from it, so append carries the
     * case flag to each element.
     */
    private final TreePath empty;

    public TreePathFactory(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        empty = caseSensitive ? TreePath.EMPTY_CASE_SENSITIVE : TreePath.EMPTY_CASE_INSENSITIVE;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Parses a string representing a tree path as one of the following:
     * <ul>
     * <li/>Plain path (use '/' as a tree separator)
     * <li/>File GLOBALROOT path (ex: \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy1)
     * <li/>Volume Guid path (ex: \\?\Volume{42a48cc0-1eec-11e2-9ab4-001c427423ac})
     * <li/>File share path (ex: \\Server\Share or \\Server/Share)
     * <li/>PLUGIN Path (ex: PLUGIN:/Id/Folder)
     * </ul>
     */
    public TreePath parse(String path) {
        // parseImpl throws IllegalArgumentException or IllegalTreePathFormatException on malformed
        // input; an empty result would fail here with IllegalStateException instead.
        TreePath result = parseImpl(path);
        Preconditions.checkState(!result.isEmpty(), "empty path");
        return result;
    }

    private TreePath parseImpl(String path) {
        if (path.length() == 0) {
            throw new IllegalArgumentException("path may not be empty");
        }

        // Special paths are tested first, and isNetworkPath also excludes them, so these strings
        // never reach the UNC branch.
        if (SpecialPath.isSpecialPath(path)) {
            return parseVolumePath(path);
        }

        // UNC paths
        if (NetworkPath.isNetworkPath(path)) {
            // Drops the leading double backslash and one trailing separator; e.g.
            // \\server\share\dir gives server\share\dir, which the share parser turns into root
            // \\server\share with child dir.
            String sharePath = trimTrailingSlash(path.substring(2));
            // A bare server such as \\server has no share and is rejected.
            if (!sharePath.contains("/") && !sharePath.contains("\\")) {
                throw new IllegalTreePathFormatException("Could not parse file share path", path);
            }
            return parseFileSharePath(path, sharePath, PATH_SPLITTER);
        }

        // Plugin paths
        if (path.startsWith("PLUGIN:")) {
            // Requires one character after the colon; the substring below skips it unexamined,
            // like the '/' in PLUGIN:/Id/Folder.
            if (path.length() < "PLUGIN:".length() + 1) {
                throw new IllegalTreePathFormatException("Could not parse plugin path", path);
            }
            String pluginPath = trimTrailingSlash(path.substring("PLUGIN:".length() + 1));
            // The id must be followed by a separator: PLUGIN:/Id/Folder gives root PLUGIN:/Id with
            // child Folder, while PLUGIN:/Id alone is rejected.
            if (!pluginPath.contains("/") && !pluginPath.contains("\\")) {
                throw new IllegalTreePathFormatException("Could not parse plugin path", path);
            }
            return parsePluginPath(path, pluginPath, PATH_SPLITTER);
        }

        // Other paths
        return from(PATH_SPLITTER.split(trimTrailingSlash(path)));
    }

    /**
     * Appends each element in order; e.g. a/b/ trims to a/b and yields root a with child b, while
     * /usr yields a root with an empty name and child usr.
     */
    private TreePath from(Iterable<String> elements) {
        TreePath treePath = this.empty;
        for (String element : elements) {
            treePath = treePath.append(element);
        }
        return treePath;
    }

    private TreePath from(String[] elements, int offset, int length) {
        return from(empty, elements, offset, length);
    }

    /**
     * Appends elements[offset] up to elements[offset + length - 1] to root; length 0 returns root
     * unchanged.
     */
    private static TreePath from(TreePath root, String[] elements, int offset, int length) {
        TreePath treePath = root;
        for (int i = offset; i < offset + length; i++) {
            treePath = treePath.append(elements[i]);
        }
        return treePath;
    }

    /**
     * Removes at most one trailing separator, so a// becomes a/ and then splits into a and an
     * empty name; empty input returns early, before charAt.
     */
    private String trimTrailingSlash(String path) {
        if (path.isEmpty()) {
            return path;
        }
        return PATH_SEPARATOR_MATCHER.matches(path.charAt(path.length() - 1)) ? path.substring(0, path.length() - 1) : path;
    }

    private TreePath parseVolumePath(String path) {
        if (path.startsWith("\\\\?\\GLOBALROOT")) {
            return parseGlobalRootPath(trimTrailingSlash(path.substring(2)));
        } else { // "\\?\Volume{42a48cc0-1eec-11e2-9ab4-001c427423ac}\..."
            return parseVolumeGuidPath(trimTrailingSlash(path.substring(2)));
        }
    }

    private TreePath parseGlobalRootPath(String path) {
        // After the leading double backslash is dropped, ?, GLOBALROOT and the next two elements
        // (e.g. Device and HarddiskVolumeShadowCopy1) form the single root name; the rest become
        // children.
        String[] elements = Iterables.toArray(PATH_SPLITTER.split(path), String.class);
        if (elements.length < 4) {
            throw new IllegalTreePathFormatException("Could not parse file GLOBALROOT path", path);
        }
        return createPathWithPrefix("\\\\" + elements[0] + "\\" + elements[1] + "\\" + elements[2] + "\\" + elements[3],
                elements, 4, elements.length - 4);
    }

    private TreePath parseVolumeGuidPath(String path) {
        // The first two elements, ? and the Volume{...} name, are rejoined with backslashes into
        // the root name.
        String[] elements = Iterables.toArray(PATH_SPLITTER.split(path), String.class);
        if (elements.length < 2) {
            throw new IllegalTreePathFormatException("Could not parse file 'Volume GUID' path", path);
        }
        return createPathWithPrefix("\\\\" + elements[0] + "\\" + elements[1],
                elements, 2, elements.length - 2);
    }

    private TreePath parseFileSharePath(String fullPath, String path, Splitter splitter) {
        // On Linux only '/' splits here, so a share written \\server\share yields one element and
        // is rejected below.
        String[] elements = Iterables.toArray(splitter.split(path), String.class);
        if (elements.length < 2) {
            throw new IllegalTreePathFormatException("Could not parse file share path", fullPath);
        }
        String server = elements[0];
        String share = elements[1];

        // The root is always rebuilt with backslashes, so \\server/share and \\server\share give
        // equal roots.
        return createPathWithPrefix("\\\\" + server + "\\" + share, elements, 2, elements.length - 2);
    }

    private TreePath parsePluginPath(String fullPath, String path, Splitter splitter) {
        String[] elements = Iterables.toArray(splitter.split(path), String.class);
        if (elements.length == 0) {
            throw new IllegalTreePathFormatException("Could not parse plugin path path", fullPath);
        }
        String id = elements[0];
        return createPathWithPrefix("PLUGIN:/" + id, elements, 1, elements.length - 1);
    }

    /**
     * create treats the prefix as one literal name, so the whole prefix, separators included,
     * becomes a single root element, which NetworkPath.isNetworkPath later reads through
     * getRoot().getName().
     */
    private TreePath createPathWithPrefix(String prefix, String[] elements, int offset, int length) {
        return from(create(prefix), elements, offset, length);
    }

    /**
     * Creates a plain relative path.
     * <p>
     * Does not support special meanings of "/", "..", "PROJECT:Foo", "\drive" etc.
     * These names etc. are treated as literal file names.
     */
    public TreePath create(String... elements) {
        // No splitting happens; with no arguments the empty path is returned.
        return from(elements, 0, elements.length);
    }

    /**
     * Returns the empty path matching this factory's case sensitivity.
     */
    public TreePath createEmpty() {
        return this.caseSensitive ? TreePath.EMPTY_CASE_SENSITIVE : TreePath.EMPTY_CASE_INSENSITIVE;
    }
}
