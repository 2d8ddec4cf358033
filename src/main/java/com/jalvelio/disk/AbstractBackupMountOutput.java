/*
 * Builds per-mount file paths in the index output directory by putting the mount id in front of
 * fixed extensions (".index", ".index.pre", ".index.chunks", ".cache") and opens byte channels on
 * them through the file service. Chunk and cache outputs are opened with create, truncate and
 * write, while index and pre-index outputs are opened for reading and writing without truncation.
 * Subclasses supply the payload outputs and call deleteOutputs, which adds matching index and
 * cache files to the caller's list and then deletes every path in it.
 */
package com.jalvelio.disk;

import com.jalvelio.common.file.FileService;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/**
 * The <tt>BackupMountOutput</tt> base implementation outputting mount files to the file system.
 *
 */
abstract class AbstractBackupMountOutput implements BackupMountOutput {

    private final UUID id;
    protected final Path indexOutputPath;
    protected final FileService fileService;

    AbstractBackupMountOutput(UUID id, Path indexOutputPath, FileService fileService) {
        this.id = id;
        this.indexOutputPath = indexOutputPath;
        this.fileService = fileService;
    }

    @Override
    public Path getIndexPath(String suffix) {
        // The suffix comes after ".index", so an empty suffix gives "<id>.index" and ".tmp" gives
        // "<id>.index.tmp".
        return indexOutputPath.resolve(id.toString() + ".index" + suffix);
    }

    private Path getPreIndexPath() {
        return indexOutputPath.resolve(id.toString() + ".index.pre");
    }

    @Override
    public SeekableByteChannel openIndexChunkOutput() throws IOException {
        return fileService.newByteChannel(getIndexChunksPath(),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openIndexOutput(String suffix) throws IOException {
        return fileService.newByteChannel(getIndexPath(suffix),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openPreIndexOutput() throws IOException {
        return fileService.newByteChannel(getPreIndexPath(),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openCacheOutput(String suffix) throws IOException {
        return fileService.newByteChannel(getCachePath(suffix),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }

    @Override
    public long getIndexSize() throws IOException {
        // Uses the empty suffix, so the size is that of "<id>.index" only, not of any suffixed
        // variant.
        return fileService.size(getIndexPath(""));
    }

    Path getCachePath(String suffix) {
        return indexOutputPath.resolve(id.toString() + ".cache" + suffix);
    }

    Path getIndexChunksPath() {
        return indexOutputPath.resolve(id.toString() + ".index.chunks");
    }

    /**
     * The caller's list is changed in place: matching files are appended to it before anything is
     * deleted.
     */
    void deleteOutputs(List<Path> deleteList) throws IOException {
        fileService.listFiles(indexOutputPath).forEach(file -> {
            String name = file.getName();
            // Because && binds tighter than ||, each side is a complete prefix-and-ending test; a
            // name such as "<id>.index.chunks" ends in "chunks" and is not matched here, so
            // callers must add such paths themselves.
            if (name.startsWith(id.toString()) && name.endsWith("index") || name.startsWith(id.toString()) && name.endsWith("cache")) {
                deleteList.add(file.toPath());
            }
        });

        // Keeps the first delete failure and adds later ones as suppressed, so every path in the
        // list gets a delete attempt before anything is thrown.
        IOException exception = null;
        for (Path path : deleteList) {
            try {
                fileService.deleteIfExists(path);
            } catch (IOException ex) {
                if (exception == null) {
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }
            }
        }

        if (exception != null) {
            throw exception;
        }
    }
}
