package com.jalvelio.common.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class DirectorySizeCalculator {

final DirectoryFileCollector fileCollector;

public DirectorySizeCalculator(final List<VisitedDirectoryTraits> traits) {
    this.fileCollector = new DirectoryFileCollector(traits);
}

public final long calculateSize() throws IOException {
    // Collection walks the file system now; the size reflects the trees at call time, not at
    // construction.
    final List<File> files = fileCollector.collect();
    return calculateSize(files);
}

public static long calculateSize(final Collection<File> files) {

    // File.length returns 0 for missing files, so files deleted after collection add nothing
    // instead of failing.
    return files.stream().mapToLong(
                    file -> file.length())
            .sum();
}

/**
 * Convenience factory method to obtain the size of all files in the file trees below the given directories,
 * sub-directories included.
 * @param directories Root directories of the file trees.
 * @return A DirectorySizeCalculator including all files and directories of the file trees.
 */
public static DirectorySizeCalculator forAllFilesIn(final List<Path> directories) {
    // Each path becomes traits that accept every file and directory, so the size is the sum over
    // whole trees; an empty list gives 0.
    return new DirectorySizeCalculator(directories.stream().map(path ->
                    new VisitedDirectoryTraits() {
                        @Override
                        public boolean includeFile(final Path file,
                                final BasicFileAttributes attributes) {
                            return true;
                        }

                        @Override
                        public Path source() {
                            return path;
                        }

                        @Override
                        public boolean includeDirectory(final Path directory,
                                final BasicFileAttributes attributes) {
                            return true;
                        }
                    }
            )
            .collect(Collectors.toList()));
}

}
