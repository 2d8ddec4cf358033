/*
 * Manages one backup run on local disk: index and metadata files go to indexOutputPath, and when a
 * payload Channel is present, each mount gets a DiskBackupMountOutput that writes payload there;
 * without one, mounts get an OnlineBackupMountOutput. The layout is written twice: open writes
 * "<date>.layout.new", then done writes "<date>.layout", deletes the ".new" file and, when a
 * payload location exists, copies the layout there and flushes that volume. delete empties and
 * removes the index directory, and saveMeta stores blobs under its "meta" subdirectory.
 */
package com.jalvelio.disk;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutWriter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

/**
 * The <tt>BackupOutput</tt> implementation handling the backup to the local disk.
 *
 */
public class DiskBackupOutput implements BackupOutput {

    private final Path indexOutputPath;
    /**
     * An empty Optional selects the online mount output in openMountOutput and skips the layout
     * copy in done.
     */
    private final Optional<Channel> payloadOutputPath;
    private final String backupDateText;
    private final ObjectMapper objectMapper;
    private final FailureToken failureToken;
    private final FileService fileService;
    private final StorageSystem storageSystem;

    public DiskBackupOutput(Path indexOutputPath, Optional<Channel> payloadOutputPath, String backupDateText, FileService fileService,
                            ObjectMapper objectMapper, FailureToken failureToken, StorageSystem storageSystem) {
	    // Only these two arguments are checked; the others are stored as given.
	    Preconditions.checkNotNull(indexOutputPath, "indexOutputPath");
        Preconditions.checkNotNull(backupDateText, "backupDateText");
        this.indexOutputPath = indexOutputPath;
        this.payloadOutputPath = payloadOutputPath;
        this.backupDateText = backupDateText;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.failureToken = failureToken;
        this.storageSystem = storageSystem;
    }

    @Override
    public BackupMountOutput openMountOutput(TreePath mountPoint, UUID mountId) {
        // Every disk mount output receives the same failureToken, so once one mount's non-critical
        // channel fails, later non-critical opens for all mounts return empty channels.
        return payloadOutputPath.<BackupMountOutput>map(channel -> new DiskBackupMountOutput(mountId, indexOutputPath, channel, fileService, "", failureToken))
            .orElseGet(() -> new OnlineBackupMountOutput(mountId, indexOutputPath, fileService));
    }

    @Override
    public void open(Layout layout) throws IOException {
	    Preconditions.checkNotNull(layout, "layout");
        try (LayoutWriter writer = new LayoutWriter(objectMapper, new BufferedSeekableByteChannelDataOutput(openLayoutOutput(".layout.new")))) {
            writer.write(layout);
        }
    }

    @Override
    public void done(Layout layout) throws IOException {
	    Preconditions.checkNotNull(layout, "layout");
        String layoutFileExtension = ".layout";
        Path layoutPath = getLayoutPath(indexOutputPath, ".layout");
        SeekableByteChannel seekableByteChannel = openLayoutOutput(".layout");
        try (LayoutWriter writer = new LayoutWriter(objectMapper, new BufferedSeekableByteChannelDataOutput(seekableByteChannel))) {
	        writer.write(layout);
        }
	    // The ".new" layout is removed only after the final layout has been written; if writing
	    // throws, the ".new" file stays in place.
	    fileService.deleteIfExists(getLayoutPath(indexOutputPath, ".layout.new"));
        if (payloadOutputPath.isPresent()) {
            Path location = payloadOutputPath.get().getLocation();
            // Files.copy is called without REPLACE_EXISTING, so it throws
            // FileAlreadyExistsException if a layout with the same date text already exists at the
            // payload location.
            Files.copy(layoutPath, getLayoutPath(location, layoutFileExtension));
	        // Flushing comes after the copy, so the payload volume is flushed with the layout
	        // already on it.
	        storageSystem.flushVolume(location);
        }
    }

    @Override
    public void delete() throws IOException {
        IOException exception = null;
        // The list holds one entry, so the loop body runs once, for the index output directory.
        for (Path outputPath : Collections.singletonList(indexOutputPath)) {
            // Only direct entries of the directory are deleted; if listing or any delete throws,
            // the remaining entries are skipped and the error is recorded.
            try (DirectoryStream<Path> lastTmpDirStream = fileService.newDirectoryStream(outputPath)) {
                for (Path p : lastTmpDirStream) {
                    fileService.delete(p);
                }
            } catch (IOException ex) {
                if (exception == null) {
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }
            }
            // This call is outside the try, so an exception from it propagates at once, ahead of
            // any error recorded above.
            fileService.delete(outputPath);
        }
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    public Path getMetaPath() {
        return indexOutputPath.resolve("meta");
    }

    @Override
    public void saveMeta(TreePath path, byte[] content) throws IOException {
        MetaItem.warnIfExceeded(path, content.length);
        Path metaPath = getMetaPath();
        // The TreePath segments are joined with the platform separator and resolved under the meta
        // directory, so a path a/b/c becomes meta/a/b/c inside indexOutputPath.
        Path metaFilePath = metaPath.resolve(path.getFullPath(Joiner.on(File.separatorChar)));
	    Path parent = metaFilePath.getParent();
	    // Path.getParent may return null, so the result is checked before the directory lookup.
	    if (parent == null) {
		    throw new PossibleNullPointerDereferenceException("parent");
	    }
        // Missing parent directories are created before the file is written.
        if (!fileService.exists(parent)) {
            fileService.createDirectories(parent, new FileAttribute[0]);
        }
        fileService.write(metaFilePath, content, new OpenOption[0]);
    }

    private Path getLayoutPath(Path parentPath, String extension) {
        // The backup date text forms the file stem, so text "X" with ".layout.new" resolves to
        // "X.layout.new" under the given parent.
        return parentPath.resolve(backupDateText + extension);
    }

    private SeekableByteChannel openLayoutOutput(String extension) throws IOException {
        return fileService.newByteChannel(getLayoutPath(indexOutputPath, extension),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }
}
