package com.talrotro.volsnap;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Maps a path under the mount point to the matching path inside the volume snapshot, preferring
 * any redirect the tracker reports.
 */
public class MountPointRedirectionFunction implements Function<TreePath, TreePath> {

    private final TreePath mountPath;

    private final Supplier<TreePath> rootPath;
    private final Optional<FileRedirectTracker> fileRedirectTracker;

    public MountPointRedirectionFunction(TreePath mountPath, Supplier<TreePath> rootPath) {
        this(mountPath, rootPath, Optional.empty());
    }

    public MountPointRedirectionFunction(TreePath mountPath, Supplier<TreePath> rootPath, Optional<FileRedirectTracker> fileRedirectTracker) {
        this.mountPath = mountPath;
        this.rootPath = rootPath;
        this.fileRedirectTracker = fileRedirectTracker;
    }

    @Override
    public TreePath apply(TreePath input) {
        if (input == null) {
            // No input, no output
            return null;
        }
        // The root is fetched on every call, so a supplier can hand back a snapshot root that only
        // exists once the snapshot has started.
        TreePath rootPath = this.rootPath.get();
        if (input.equals(mountPath)) {
            // If the input is the mount path itself, then this should resolve to the root of the volume snapshot
            return rootPath;
        }

        // check for a redirect for this input
        final AtomicReference<TreePath> redirected = new AtomicReference<>();
        // An empty tracker, or a tracker with no redirect for this input, leaves redirected unset and
        // falls through to the grafted path.
        fileRedirectTracker.flatMap(t -> t.getRedirectedPath(input)).ifPresent(redirected::set);

        // The fallback path is built even when a redirect is found. Example: mount a/b, input
        // a/b/c/d gives root plus c/d, taking elements from index 2 to 4.
        return Optional.ofNullable(redirected.get()).orElse(
                // Otherwise graft tree path elements after the mount path length onto the tree path of the snapshot's
                // root
                rootPath.append(input.subPath(mountPath.getElementCount(), input.getElementCount())));
    }
}
