package com.jalvelio.ui;

import com.jalvelio.common.file.FileService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple file polling file watcher. Maintains a watch list
 * of Paths and calls a delegate when a file is modified.
 */
class FileWatcher {
    private static final Logger log = LoggerFactory.getLogger(FileWatcher.class);
    /**
     * Sentinels kept below zero so they can be told apart from recorded file times.
     */
    private final static long UNINITIALISED = -1;
    private final static long NOT_EXIST = -2;

    /**
     * Delegate for notification when a watch on a path detects modification.
     */
    interface ModifiedAction {
        void modified(Path path);
    }

    private static class Watch {
        final ModifiedAction onModified;
        /**
         * Starts as UNINITIALISED, so the first poll only records the time and never fires.
         */
        long lastModified = -1;

        Watch(ModifiedAction onModified) {
            this.onModified = onModified;
        }
    }

    private final FileService fileService;
    private final long pollIntervalMs;
    /**
     * Guarded by synchronizing on itself, because the poll thread and callers of watch/unwatch
     * share it. Insertion order fixes the order in which handlers are called.
     */
    private final Map<Path, Watch> watches = new LinkedHashMap<>();
    private final Thread thread;

    /**
     * Creates a watcher with its polling thread (not yet started).
     * @param pollInterval duration between directory polling.
     */
    FileWatcher(final FileService fileService,
                final Duration pollInterval) {
        this.fileService = fileService;
        this.pollIntervalMs = pollInterval.toMillis();
        this.thread = new Thread(() -> {
            while (true) {
                try {
                    // Sleeps before each poll, so the first check happens one interval after
                    // start.
                    Thread.sleep(pollIntervalMs);
                } catch (final InterruptedException ignored) {
                    log.debug("FileWatcher interrupted. Exiting.");
                    // Interrupt is the only way out of this loop; stop() relies on it.
                    return;
                }
                doWatch();
            }
        });
        this.thread.setName("FileWatcher");
        // Daemon thread, so it does not keep the JVM alive.
        this.thread.setDaemon(true);
    }

    /**
     * Starts the watcher's internal thread.
     */
    FileWatcher start() {
        this.thread.start();
        return this;
    }

    /**
     * Stops the watcher's internal thread.
     */
    FileWatcher stop() {
        this.thread.interrupt();
        return this;
    }

    /**
     * Starts watching a path for modification with a specified handler.
     * @param path path to watch.
     */
    FileWatcher watch(final Path path,
                      final ModifiedAction onModified) {
        synchronized (watches) {
            // Replacing the watch on a path resets its state, so the next poll records a baseline
            // without firing.
            watches.put(path, new Watch(onModified));
        }
        return this;
    }

    /**
     * Stops watching a path.
     * @param path path to stop watching.
     */
    FileWatcher unwatch(final Path path) {
        synchronized (watches) {
            watches.remove(path);
        }
        return this;
    }

    @VisibleForTesting
    void doWatch() {
        // Handlers run while the lock is held, so watch or unwatch called from another thread
        // waits until the poll ends.
        synchronized (watches) {
            new LinkedHashMap<>(watches).forEach((path, watch) -> {
                // Default action if an exception occurs is to not call the modified handler.
                boolean modified = false;
                try {
                    final Optional<FileTime> lastModified = fileService.getLastModifiedTime(path);
                    if (lastModified.isPresent()) {
                        final long lmMillis = lastModified.get().toMillis();
                        // Only signal modification if it has changed from the last time we checked.
                        // Otherwise just update the Watch with the last modified timestamp.
                        modified = watch.lastModified != UNINITIALISED && lmMillis > watch.lastModified;
                        // A file that reappears after NOT_EXIST fires, since any recorded time is
                        // greater than -2.
                        watch.lastModified = lmMillis;
                    } else {
                        // Disappearance counts as a change only if a time was seen before. For
                        // example, 1000 followed by absent fires, but absent followed by absent
                        // does not.
                        modified = watch.lastModified >= 0;
                        watch.lastModified = NOT_EXIST;
                    }
                } catch (final IOException ex) {
                    log.trace("Error getting last modified timestamp on " + path, ex);
                }

                if (modified) {
                    try {
                        watch.onModified.modified(path);
                    } catch (final Exception ex) {
                        // Swallow the exception so the remaining watches are still processed.
                        log.debug("Exception in onModified handler for " + path, ex);
                    }
                }
            });
        }
    }
}
