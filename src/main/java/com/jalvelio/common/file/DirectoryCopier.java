package com.jalvelio.common.file;

import com.jalvelio.common.progress.ByteProgressCallback;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;

public class DirectoryCopier {

public interface Traits extends VisitedDirectoryTraits {

    Path destination();

}

@FunctionalInterface
public interface VisitFailureHandler {

        FileVisitResult onVisitFailure(Path path, IOException exception) throws IOException;

}

public static final VisitFailureHandler skipSubTreeFailureHandler = (path, exception) -> SKIP_SUBTREE;

public static final VisitFailureHandler continueFailureHandler = (path, exception) -> CONTINUE;

public static final VisitFailureHandler throwFailureHandler = (path, exception) -> {
    throw new VisitFailure(path, exception);
};

public interface Worker {
    /**
     * Copies a file.
     *
     * @param source 	 Path to the file to be copied.
     * @param target 	 Path to the copy of the file.
     * @param progress 	 A callback receiving progress notifications when known
     * 	to the implementing class.
     * @throws IOException
     */
    void copyFile(Path source, Path target, ByteProgressCallback progress) throws IOException;

    /**
     * Prepares the target directory before files are copied into it.
     * A failure is passed to the pre-directory VisitFailureHandler.
     * 
     * @param source 	 Path to the source directory from where the file tree is walked before copying the files.
     * @param target 	 Path to the target directory to copy files into.
     * @throws IOException
     */
    void prepareTargetDirectory(Path source, Path target) throws IOException;

}

public static class VisitFailure extends IOException {

    private final Path path;

    public Path getPath() {
        return path;
    }

    private VisitFailure(Path path, IOException exception) { 
        // The wrapped exception itself is not kept as cause, only its message and its own cause,
        // so its type and stack are lost.
        super(exception.getMessage(), exception.getCause());
        this.path = path;
    }

}

private final Worker worker;

private VisitFailureHandler fileVisitFailureHandler = throwFailureHandler;

private VisitFailureHandler preDirectoryVisitFailureHandler = throwFailureHandler;

private VisitFailureHandler postDirectoryVisitFailureHandler = throwFailureHandler;

private ByteProgressCallback progress = ByteProgressCallback.EMPTY;

/**
 * Collection of traits of all directories for which the complete file tree
 * shall be copied.
 */
private final List<Traits> traits;

/**
 * Constructor of this class which takes a collection of items of
 * type {@link Traits} which shall be copied.
 * 
 * @param traits	Source traits and destination of the directory trees
 * 						to be copied.
 */
public DirectoryCopier(List<Traits> traits, Worker worker) {
    this.traits = traits;
    this.worker = worker;
}

/**
 * Constructor of this class which takes a single item of type
 * {@link Traits} for copying.
 * 
 * @param traits	Source traits and destination of the directory to be
 * 					copied.
 */
public DirectoryCopier(Traits traits, Worker worker) {
    // The single item is wrapped in a mutable list so both constructors share one path.
    this(Lists.newArrayList(traits), worker);
}

public DirectoryCopier setFileVisitFailureHandler(final VisitFailureHandler fileVisitFailureHandler) {
    this.fileVisitFailureHandler = fileVisitFailureHandler;
    return this;
}

/**
 * To specify what will happen when walking the file tree before entering a directory;
 * default is to throw a {@link VisitFailure}.
 * @param failureHandler  The VisitFailureHandler telling what to do on failure.
 * @return this DirectoryCopier for further configuration.
 */
public DirectoryCopier setPreDirectoryVisitFailureHandler(final VisitFailureHandler failureHandler) {
    this.preDirectoryVisitFailureHandler = failureHandler;
    return this;
}

/**
 * To specify what will happen when walking the file tree after all files of a directory have been copied;
 * default is {@link com.jalvelio.common.file.DirectoryCopier#throwFailureHandler}.
 * @param failureHandler The VisitFailureHandler telling what to do on failure.
 * @return this DirectoryCopier for further configuration.
 */
public DirectoryCopier setPostDirectoryVisitFailureHandler(final VisitFailureHandler failureHandler) {
    this.postDirectoryVisitFailureHandler = failureHandler;
    return this;
}

/**
 * Sets a {@link ByteProgressCallback} callback receiving notifications about the number of copied bytes in total during a
 * copy operation which must be supported by the worker provided to the constructor of this class.
 * @param callback	The ByteProgressCallback receiving progress notifications.
 * @return 			This DirectoryCopier in order to allow chaining of messages whenever methods return the object.
 */
public DirectoryCopier setProgressCallback(final ByteProgressCallback callback) {
    this.progress = callback;
    return this;
}

/**
 * Walks all specified file trees and copies all files matching the collection
 * of {@link VisitedDirectoryTraits} provided within the constructor.
 * 
 * @throws IOException
 */
public void copyDirectories() throws IOException {
    // Trait items are copied in list order; an exception from one stops the remaining items.
    for(final Traits traitItem: traits) {
        copyDirectory(traitItem);
    }
}

private void copyDirectory(final Traits traits) throws IOException {

    final Path destination = traits.destination();
    final Path source = traits.source();

    Files.walkFileTree(traits.source(), new FileVisitor<Path>() {

        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
            // The walk root is always entered, even if includeDirectory would reject it, so the
            // destination root is always prepared.
            final boolean includeDirectory = traits.source().equals(dir)
                    || traits.includeDirectory(dir, attrs);
            if (!includeDirectory) {
                return SKIP_SUBTREE;
            }

            // Relativizing against the source root keeps the tree shape: source /a, dir /a/x/y,
            // destination /b gives /b/x/y.
            final Path targetDir = destination.resolve(source.relativize(dir));
            return preVisitPrepareTargetDirectory(dir, targetDir);
        }

        private FileVisitResult preVisitPrepareTargetDirectory(final Path dir, final Path targetDir) throws IOException {
            try {
                worker.prepareTargetDirectory(dir, targetDir);
                return CONTINUE;
            } catch (final IOException e) {
                // Whatever the handler returns steers the walk; CONTINUE still copies files into a
                // target directory that may not exist, SKIP_SUBTREE drops the whole subtree.
                return preDirectoryVisitFailureHandler.onVisitFailure(dir, e);
            }
        }

        @Override
        public FileVisitResult visitFile(final Path sourceFile, final BasicFileAttributes attrs) throws IOException {
            // Files failing includeFile are skipped but never stop the walk; an IOException from
            // copyFile is not routed to any handler and aborts the whole copy.
            if (traits.includeFile(sourceFile, attrs)) {
                final Path targetFile = destination.resolve(source.relativize(sourceFile));
                // Every file gets the same progress callback, so byte counts accumulate across all
                // files and all trait items.
                worker.copyFile(sourceFile, targetFile, progress);
            }
            return CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(final Path file, final IOException exception) throws IOException {
            // Only failures to read a file's attributes or open a directory land here; copy
            // failures do not.
            return fileVisitFailureHandler.onVisitFailure(file, exception);
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path dir, final IOException exception) throws IOException {

            // A non-null exception means iterating the directory failed or a sibling visit
            // returned SKIP_SIBLINGS after an error; a null one is the normal case.
            if (exception != null) {
                return postDirectoryVisitFailureHandler.onVisitFailure(dir, exception);
            }

            return CONTINUE;
        }

    });

}

}
