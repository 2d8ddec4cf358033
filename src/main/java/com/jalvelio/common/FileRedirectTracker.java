package com.jalvelio.common;

import com.jalvelio.common.treepath.TreePath;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins files that a feature backs up from somewhere else (for example a dumped copy in a temporary
 * folder) to the path they are shown under. The selection side tracks the original path of a file
 * under an identifier, the dump side adds the redirected path for the same identifier, and the
 * mount point redirection then reads the original from the redirected copy.
 */
public class FileRedirectTracker {

    public enum FileIdentifier {
        BCD,
        BCD_LOG
    }

    /**
     * There is at most one path per identifier in each map, and a later call replaces the earlier
     * path. ConcurrentHashMap refuses null, so neither identifiers nor paths may be null.
     */
    private final Map<FileIdentifier, TreePath> trackedPaths = new ConcurrentHashMap<>();
    private final Map<FileIdentifier, TreePath> redirectedPaths = new ConcurrentHashMap<>();

    /**
     * Records the path under which the identified file is selected and shown.
     */
    public void trackFile(final FileIdentifier identifier, final TreePath originalPath) {
        trackedPaths.put(identifier, originalPath);
    }

    /**
     * Records where the content of the identified file is actually read from.
     */
    public void addRedirectedPath(final FileIdentifier identifier, final TreePath redirectedPath) {
        redirectedPaths.put(identifier, redirectedPath);
    }

    /**
     * The path to read instead of the given one, when it is a tracked file that has a redirect.
     */
    public Optional<TreePath> getRedirectedPath(final TreePath originalPath) {
        // Linear scan over at most one tracked path per identifier. A tracked file with no
        // redirect yet gives empty, the same as an untracked one.
        for (Map.Entry<FileIdentifier, TreePath> tracked : trackedPaths.entrySet()) {
            if (tracked.getValue().equals(originalPath)) {
                return Optional.ofNullable(redirectedPaths.get(tracked.getKey()));
            }
        }
        return Optional.empty();
    }
}
