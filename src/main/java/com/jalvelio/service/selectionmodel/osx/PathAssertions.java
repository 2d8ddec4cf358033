package com.jalvelio.service.selectionmodel.osx;

import java.util.stream.Stream;

/**
 * Assertions on path strings.
 */
class PathAssertions {

    /**
     * Asserts that all paths in the given array are absolute (start with {@code '/'}).
     * @param name Property name for error message.
     * @param paths Paths to check.
     */
    static void assertAbsolutePaths(final String name, final String[] paths) {
        // An empty array passes. A null element throws NullPointerException instead of the
        // assertion.
        if (Stream.of(paths).anyMatch(p -> !p.startsWith("/"))) {
            throw new AssertionError(String.format("Only absolute paths expected in %s", name));
        }
    }

    /**
     * Asserts that all paths in the given array are relative (do not start with {@code '/'}).
     * @param name Property name for error message.
     * @param paths Paths to check.
     */
    static void assertRelativePaths(final String name, final String[] paths) {
        // Any path that starts with a slash fails, so the empty string counts as relative.
        if (Stream.of(paths).anyMatch(p -> p.startsWith("/"))) {
            throw new AssertionError(String.format("Only relative paths expected in %s", name));
        }
    }

}
