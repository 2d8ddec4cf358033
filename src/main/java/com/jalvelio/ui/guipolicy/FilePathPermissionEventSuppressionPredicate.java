/*
 * Passes every non-file event. A file event passes only if its path contains none of the listed
 * strings. For example, with ".class" listed, "/tmp/A.class" is dropped. An empty list drops
 * nothing.
 */
package com.jalvelio.ui.guipolicy;

import java.io.FilePermission;
import java.security.Permission;
import java.util.List;
import java.util.function.Predicate;

/**
 * A filter for excluding file permission events whose paths contain any of the given strings.
 */
class FilePathPermissionEventSuppressionPredicate implements Predicate<PermissionEvent<? extends Permission>> {

    private final List<String> suppressPathsContaining;

    FilePathPermissionEventSuppressionPredicate(List<String> suppressPathsContaining) {
        this.suppressPathsContaining = suppressPathsContaining;
    }

    @Override
    public boolean test(PermissionEvent<? extends Permission> event) {
        if (event.getPermission() instanceof  FilePermission) {
            String path = event.getPermission().getName();
            return suppressPathsContaining.stream().noneMatch(path::contains);
        }
        return true;
    }
}
