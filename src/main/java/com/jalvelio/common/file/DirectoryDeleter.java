package com.jalvelio.common.file;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.progress.StepProgressCallback;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;
import static java.nio.file.FileVisitResult.TERMINATE;

public class DirectoryDeleter {

private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryDeleter.class);

public interface FailureHandler {

    /**
     * Invoked when a file could not be deleted by {@link FileDeleterService deleteFile}.
     *
     * @param file The file that could not be deleted.
     * @param exception The encountered I/O exception.
     * @return The FileVisitResult, that maybe resulting into continuing the recursive deletion by returning
     * {@link FileVisitResult#CONTINUE CONTINUE} or {@link FileVisitResult#TERMINATE TERMINATE}.
     * @throws IOException Any IOException maybe thrown if required, stopping the deletion and failing
     * {@link DirectoryDeleter#deleteDirectory() deleteDirectory}.
     */
    FileVisitResult onFileDeleteFailure(Path file, IOException exception) throws IOException;

    /**
     * Invoked when a directory could not be deleted by {@link FileDeleterService deleteDirectory}.
     *
     * @param directory The directory that could not be deleted.
     * @param exception The encountered I/O exception.
     * @return The FileVisitResult, that maybe resulting into continuing the recursive deletion by returning
     * {@link FileVisitResult#CONTINUE CONTINUE} or {@link FileVisitResult#TERMINATE TERMINATE}.
     * @throws IOException Any IOException maybe thrown if required, stopping the deletion and failing
     * {@link DirectoryDeleter#deleteDirectory() deleteDirectory}.
     */
    FileVisitResult onDirectoryDeleteFailure(Path directory, IOException exception) throws IOException;

}

/**
 * Defines the operations for deleting a file and for deleting a directory.
 */
public interface FileDeleterService {

    /**
     * Removes a single file from a filesystem.
     *
     * @param path The path to the file to be deleted.
     * @throws IOException If anything during removal of the file goes wrong.
     */
    void deleteFile(Path path) throws IOException;

    /**
     * Removes a single directory from a filesystem.
     *
     * @param path The path to the directory to be deleted.
     * @throws IOException In case the deletion goes wrong.
     */
    void deleteDirectory(Path path) throws IOException;

}

private static FileDeleterService makeDefaultFileDeleteService() {
    return new FileDeleterService() {

        @Override
        public void deleteFile(final Path path) throws IOException {
            // As we know, during walkFileTree, that one is an ordinary file:
            Files.delete(path);
        }

        @Override
        public void deleteDirectory(final Path path) throws IOException {
            // As we know, during walkFileTree, that the subtree below has been completely processed:
            Files.delete(path);
        }

    };
}

private static final FileDeleterService defaultDeleterService = makeDefaultFileDeleteService();

private final OptionalCancellationToken cancellationToken = new OptionalCancellationToken();

private final FailureHandler failureHandler;

private final StepProgressCallback.Incrementer processedFilesProgress = new StepProgressCallback.Incrementer();

private final VisitedDirectoryTraits rootTraits;

private final StringResource stringResource;

private FileDeleterService fileDeleterService = defaultDeleterService;

public DirectoryDeleter(
        final StringResource stringResource,
        final VisitedDirectoryTraits rootTraits,
        final FailureHandler failureHandler) {

    this.stringResource = stringResource;
    this.rootTraits = rootTraits;
    this.failureHandler = failureHandler;

}

/**
 * Sets the service used to delete files and directories.
 * @param service The file deletion service.
 * @return This DirectoryDeleter in order to allow chaining method calls.
 */
public DirectoryDeleter setFileDeleterService(final FileDeleterService service) {
    this.fileDeleterService = service;
    return this;
}

/**
 * Sets a progress callback which will be notified about the current progress.
 * @param progressCallback The {@link StepProgressCallback StepProgressCallback} used to notify about processed files.
 * @return This DirectoryDeleter in order to allow chaining of method calls.
 */
public DirectoryDeleter setProgressCallback(final StepProgressCallback progressCallback) {
    this.processedFilesProgress.setCallback(progressCallback);
    return this;
}

public DirectoryDeleter setCancellationToken(final CancellationToken cancellationToken) {
    this.cancellationToken.setCancellationToken(cancellationToken);
    return this;
}

/**
 * Performs recursive deletion in an inner-first fashion.
 * @return The number of deleted items, including files and directories.
 * @throws IOException If walking the file tree fails or the
 * {@link FailureHandler FailureHandler} provided to the constructor of this class throws.
 */
public int deleteDirectory() throws IOException {

    // An AtomicInteger is used because the anonymous visitor needs a mutable counter captured from
    // a local.
    final AtomicInteger deletedCount = new AtomicInteger();

    // A token cancelled before the call returns 0 without touching the file system.
    if (cancellationToken.isCancelled()) {
        return deletedCount.get();
    }

    final Path source = rootTraits.source();

    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult preVisitDirectory(final Path dir,
                final BasicFileAttributes attrs)
                throws IOException {

            // Cancellation is checked at every callback, so the walk stops at the next file or
            // directory after the token is set, leaving a partially deleted tree.
            if (cancellationToken.isCancelled()) {
                LOGGER.info(stringResource.getString("deletion.of.file.tree.has.been.cancelled"));
                return TERMINATE;
            }

            // Skips the subtrees of directories which are not included:
            final boolean includeDirectory = rootTraits.source().equals(dir)
                    || rootTraits.includeDirectory(dir, attrs);
            // Skipped subtrees are never visited, so their directories are also never deleted and
            // postVisitDirectory is not called for them.
            return includeDirectory ? CONTINUE : SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFile(final Path file,
                final BasicFileAttributes attrs)
                throws IOException {

            if (cancellationToken.isCancelled()) {
                LOGGER.info(stringResource.getString("deletion.of.file.tree.has.been.cancelled"));
                return TERMINATE;
            }

            FileVisitResult result = CONTINUE;

            if (rootTraits.includeFile(file, attrs)) {

                LOGGER.debug("Deleting file ({})", file);

                try {
                    fileDeleterService.deleteFile(file);
                    // The counter is only incremented after a successful delete, so the returned
                    // total excludes handled failures.
                    deletedCount.incrementAndGet();
                } catch (final IOException exception) {
                    result = failureHandler.onFileDeleteFailure(file, exception);
                }

                // Progress counts only files whose deletion succeeded or whose failure the handler
                // answered with CONTINUE; SKIP results count neither.
                if (result == CONTINUE) {
                    processedFilesProgress.increment();
                }
            }

            return result;
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path dir,
                final IOException fileTreeBelowDirExc) throws IOException {

            if (cancellationToken.isCancelled()) {
                LOGGER.info(stringResource.getString("deletion.of.file.tree.has.been.cancelled"));
                return TERMINATE;
            }

            if (fileTreeBelowDirExc != null) {
                // Errors from listing the directory are rethrown rather than passed to the failure
                // handler, failing deleteDirectory.
                throw fileTreeBelowDirExc;
            }

            try {
                LOGGER.debug("Deleting directory ({})", dir);
                // Runs after all children, so a directory still holding excluded files or failed
                // deletions will fail here and go to onDirectoryDeleteFailure.
                fileDeleterService.deleteDirectory(dir);
                deletedCount.incrementAndGet();
                return CONTINUE;
            } catch (final IOException e) {
                return failureHandler.onDirectoryDeleteFailure(dir, e);
            }
        }

    });

    return deletedCount.get();
}

private static class OptionalCancellationToken {
    CancellationToken cancellationToken;

    void setCancellationToken(final CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    boolean isCancelled() {
        // With no token set, deletion can never be cancelled.
        return cancellationToken != null && cancellationToken.isCancelled();
    }

}

}
