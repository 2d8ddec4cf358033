package com.jalvelio.common.file;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Describes a file tree to be walked: its root and which directories and files below the root take
 * part. The root itself is always entered, whatever {@link #includeDirectory} answers for it.
 */
public interface VisitedDirectoryTraits {

    /**
     * @return The root directory of the file tree.
     */
    Path source();

    /**
     * @param directory A directory below the root.
     * @param attributes Its attributes as read during the walk.
     * @return Whether the directory and its subtree are visited; false skips the whole subtree.
     */
    boolean includeDirectory(Path directory, BasicFileAttributes attributes);

    /**
     * @param file A file inside a visited directory.
     * @param attributes Its attributes as read during the walk.
     * @return Whether the file is processed.
     */
    boolean includeFile(Path file, BasicFileAttributes attributes);

    /**
     * @param root The root directory.
     * @return Traits taking in every directory and file below the root.
     */
    static VisitedDirectoryTraits allIn(final Path root) {
        // These traits ignore the attributes, and the root is returned exactly as given.
        return new VisitedDirectoryTraits() {
            @Override
            public Path source() {
                return root;
            }

            @Override
            public boolean includeDirectory(final Path directory, final BasicFileAttributes attributes) {
                // Never false, so no subtree is ever skipped.
                return true;
            }

            @Override
            public boolean includeFile(final Path file, final BasicFileAttributes attributes) {
                return true;
            }
        };
    }

}
