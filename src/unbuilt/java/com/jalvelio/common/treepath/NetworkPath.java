/*
 * Models a network share as a tree path whose element name is the UNC root \\server\share, with
 * server and share also kept as separate fields. The string factories validate with
 * isNetworkShare, trim one trailing separator and split at the last separator. Equality and
 * hashing come from TreePath, so these extra fields play no part.
 */
package com.jalvelio.common.treepath;

import com.jalvelio.common.SpecialPath;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.File;

public class NetworkPath extends TreePath {

    private final String serverName;
    private final String shareName;

    NetworkPath(final boolean caseSensitive, final TreePath parent, final String serverName, final String name) {
        // The element name is the full UNC root, e.g. server "srv" and share "docs" give
        // \\srv\docs.
        super(caseSensitive, parent, "\\\\" + serverName + "\\" + name);
        this.serverName = serverName;
        this.shareName = name;
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getShareName() {
        return this.shareName;
    }

    @Override
    public boolean equals(final Object otherObject) {
       return super.equals(otherObject);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public static NetworkPath toNetworkSharePath(final TreePathFactory pathFactory, final String path) {
        return toNetworkSharePath(path, pathFactory.isCaseSensitive());
    }

    public static NetworkPath toNetworkSharePath(final String path, final boolean isCaseSensitive) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkArgument(isNetworkShare(path), "<html>We couldn't identify this network path.</br> Use a format like '\\\\server\\shared folder' </html>");

        final String cleanedPath = trimTrailingSlashes(path);

        // For \\srv\docs the last separator is at index 5, so the server is substring(2, 5) =
        // "srv" and the share is "docs".
        final int delimiterIndex = Math.max(cleanedPath.lastIndexOf('\\'), cleanedPath.lastIndexOf('/'));
        final String serverName = cleanedPath.substring(2, delimiterIndex);
        final String shareName = cleanedPath.substring(delimiterIndex+1);
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    public static NetworkPath toNetworkSharePath(final String serverName, final String shareName, final boolean isCaseSensitive) {
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    public static boolean isNetworkShare(final String path) {
        if (!isNetworkPath(path)) {
            return false;
        }

        final String cleanedPath = trimTrailingSlashes(path);

        final int backslashIndex = cleanedPath.indexOf('\\', 2);  // index of the next backslash after the leading double backslash
        // Requires exactly one backslash after a non-empty server name and no forward slash, so
        // \\srv\docs is a share but \\srv\docs\sub and \\srv are not.
        if (backslashIndex > 2) {
            // network paths that use backslash as a separator
            return cleanedPath.length() != backslashIndex
                    && backslashIndex == cleanedPath.lastIndexOf('\\') // had only one backslash after the server name
                    && cleanedPath.indexOf('/') < 0; // but no forward slashes
        }
        // The forward-slash form, e.g. \\srv/docs, needs exactly one slash, placed after at least
        // one server character.
        final int slashIndex = cleanedPath.indexOf("/");
        // network paths that use forward slashes as a separator
        return slashIndex > 2
                && cleanedPath.length() != slashIndex
                && slashIndex == cleanedPath.lastIndexOf('/'); // had only one slash (after the server name)
    }

    public static boolean isNetworkShare(final TreePath treePath) {
        return !treePath.isEmpty() && isNetworkShare(treePath.getFullPath(File.separator));
    }

    private static String trimTrailingSlashes(final String path) {
        String cleanedPath = path;
        // Removes a single trailing separator only, so a path ending in two separators keeps one
        // and then fails the share test.
        if ((cleanedPath.endsWith("\\")) || (cleanedPath.endsWith("/"))) {
            cleanedPath = cleanedPath.substring(0, cleanedPath.length() - 1);
        }
        return cleanedPath;
    }

    public static boolean isNetworkPath(final String rootName) {
        // Any string that starts with two backslashes counts, unless SpecialPath classifies it as
        // special.
        return rootName.startsWith("\\\\") &&
                !SpecialPath.isSpecialPath(rootName);
    }

    public static boolean isNetworkPath(final TreePath path) {
        return !path.isEmpty() && isNetworkPath(path.getRoot().getName());
    }

    public static TreePath getServerSharePath(final TreePath treePath) {
        final TreePath root = treePath.getRoot();
        // Only the root is used: root \\srv\docs is split into "srv" and "docs", which are
        // appended to an empty path.
        final Iterable<String> rootElements = Splitter.on('\\').split(root.getName().substring(2));
        return treePath.empty().append(rootElements);
    }
}
