/*
 * Walks each configured root directory tree in list order and gathers the files its traits accept
 * into one list of File objects. Each root is always entered, whatever includeDirectory says,
 * while a rejected subdirectory is skipped with its whole subtree. Results of all roots are
 * concatenated, so a file reachable from two overlapping roots appears twice.
 */
package com.jalvelio.common.file;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;

public class DirectoryFileCollector {

private final List<VisitedDirectoryTraits> rootTraits;

public DirectoryFileCollector(final List<VisitedDirectoryTraits> directoryTraits) {
    this.rootTraits = directoryTraits;
}

public DirectoryFileCollector(final VisitedDirectoryTraits traits) {
    this(Lists.newArrayList(traits));
}

public List<File> collect() throws IOException {

    final List<File> files = new ArrayList<>();

    for (final VisitedDirectoryTraits trait : rootTraits) {
        files.addAll(collectFilesUsing(trait));
    }

    return files;
}

private List<File> collectFilesUsing(final VisitedDirectoryTraits traits) throws IOException {

    final List<File> fileList = new ArrayList<>();

    final Path source = traits.source();

    // Walk failures are not caught here: SimpleFileVisitor rethrows them, so one unreadable entry
    // aborts collect() with an IOException.
    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult preVisitDirectory(final Path dir,
                final BasicFileAttributes attrs) throws IOException {

            // Skips the subtrees of directories which are not included:
            final boolean includeDirectory = traits.source().equals(dir)
                    || traits.includeDirectory(dir, attrs);
            return includeDirectory ? CONTINUE : SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {

            if (traits.includeFile(file, attrs)) {
                fileList.add(file.toFile());
            }

            return CONTINUE;
        }

    });

    return fileList;
}

}
