package com.jalvelio.common.treepath;

import com.jalvelio.common.SpecialPath;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.File;

/**
 * A NetworkPath is a special kind of {@link TreePath} that
 * is derived from a UNC path (\\server\share), where the
 * share may also be separated from the server by a slash.
 * <p>
 * The name of this path is the full network share path.
 * The serverName and shareName can be used to identify the
 * server and the share.
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public class NetworkPath extends TreePath {
    private final String serverName;
    private final String shareName;

    NetworkPath(boolean caseSensitive, TreePath parent, String serverName, String shareName) {
        // The share path always uses backslashes in its name, even when the input separated server
        // and share by a slash.
        super(caseSensitive, parent, "\\\\" + serverName + "\\" + shareName);

        this.serverName = serverName;
        this.shareName = shareName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getShareName() {
        return shareName;
    }

    // Equality and hashing come from TreePath alone, so a NetworkPath equals a plain root path
    // with the same name and case sensitivity.
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns a NetworkPath from a string path. The share may be separated
     * from the server by either a backslash or a slash.
     */
    public static NetworkPath toNetworkSharePath(TreePathFactory pathFactory, String path) {
        return toNetworkSharePath(path, pathFactory.isCaseSensitive());
    }

    public static NetworkPath toNetworkSharePath(String path, boolean isCaseSensitive) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkArgument(isNetworkShare(path), "<html>We couldn't identify this " +
                "network path.</br> Use a format like '\\\\server\\shared folder' </html>");
        // Only one trailing separator is removed, so "\\srv\share\" yields share "share" rather
        // than an empty name.
        path = trimTrailingSlashes(path);

        // The last separator of either kind splits server from share, e.g. "\\srv/data" gives
        // server "srv" and share "data".
        int delimiterIndex = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        String serverName = path.substring(2, delimiterIndex);
        String shareName = path.substring(delimiterIndex + 1);
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    /**
     * Returns a UNC network share path, given a server name and a share name.
     *
     * @param serverName The server name without any leading slashes or prefixes.
     * @param shareName  The name of the share, excluding any leading or trailing slashes.
     */
    public static NetworkPath toNetworkSharePath(String serverName, String shareName, boolean isCaseSensitive) {
        return new NetworkPath(isCaseSensitive, null, serverName, shareName);
    }

    /**
     * Returns true if this {@code path} is a network share path (without any
     * more specific folders in it, e.g., \\server\share).
     */
    public static boolean isNetworkShare(String path) {
        if (!isNetworkPath(path))
            return false;

        path = trimTrailingSlashes(path);
        // The search starts at 2 to skip the leading double backslash.
        int backslashIndex = path.indexOf('\\', 2);
        // A backslash right after the prefix means an empty server name, which the "> 2" check
        // rejects.
        if (backslashIndex > 2) { // Windows-style network paths
            // A share root has exactly one backslash after the prefix, something after it, and no
            // forward slash.
            return (path.length() != backslashIndex) && (backslashIndex == path.lastIndexOf('\\')) && (path.indexOf('/') < 0);
        }
        int slashIndex = path.indexOf("/");
        // Without a backslash after the prefix, exactly one forward slash must separate a
        // non-empty server and share.
        return slashIndex > 2 && (path.length() != slashIndex) && (slashIndex == path.lastIndexOf('/'));
    }

    /**
     * Returns true if the specified {@code TreePath} is a network share
     * root path (without any more specific folders in it, e.g., \\server\share).
     */
    public static boolean isNetworkShare(TreePath treePath) {
        // The path is joined with the platform separator, so on Unix a multi-element path gains
        // forward slashes that the checks above still count.
        return !treePath.isEmpty() && isNetworkShare(treePath.getFullPath(File.separator));
    }

    private static String trimTrailingSlashes(String path) {
        if (path.endsWith("\\") || path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * Returns true if this {@code path} is a UNC network path
     * that is not a special path.
     */
    public static boolean isNetworkPath(String rootName) {
        return rootName.startsWith("\\\\") && !SpecialPath.isSpecialPath(rootName);
    }

    /**
     * Returns true if the root of this {@code TreePath} is a UNC network
     * path.
     */
    public static boolean isNetworkPath(TreePath path) {
        return !path.isEmpty() && isNetworkPath(path.getRoot().getName());
    }

    /**
     * This method requires that the root of the TreePath is in the Windows UNC format (\\server\share...).
     *
     * @return The server name / share name of a given network tree path in form of a TreePath object.
     */
    public static TreePath getServerSharePath(TreePath treePath) {
        TreePath root = treePath.getRoot();
        // Splits only on backslashes, so a root name such as "\\srv\share" becomes the two
        // elements "srv" and "share".
        Iterable<String> rootElements = Splitter.on('\\').split(root.getName().substring(2));
        return treePath.empty().append(rootElements);
    }
}
