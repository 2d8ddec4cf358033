/*
 * Writes a regular file's content through a byte channel opened when the writer is built. The
 * expected call order is construction, start, any number of writes, commit, close and then
 * postClose. close removes the file unless commit came first, so an item abandoned midway leaves
 * nothing behind. postClose, which requires a prior close, restores ownership and mode (with
 * restoreExtra), item metadata and the last-modified time. Unlike the device, fifo and symlink
 * writers, it receives the target path from the caller instead of deriving it.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

class FileWriter implements ItemWriter {
    private final OutputHelper outputHelper;
    private final ItemOutputPath path;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    /**
     * Opened once in the constructor and owned by this writer; close is the only place it is
     * closed.
     */
    private final SeekableByteChannel channel;
    private final boolean restoreExtra;
    /**
     * Optional hook run on commit; null means no hook.
     */
    private final Runnable commitCallback;
    /**
     * Both flags start false; committed decides whether close keeps the file, and closed makes
     * close idempotent and gates postClose.
     */
    private boolean committed;
    private boolean closed;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    
    FileWriter(
        OutputHelper outputHelper,
        ItemOutputPath path,
        Path javaPath,
        long lastModified,
        ExtraMap extraMap,
        boolean restoreExtra,
        boolean overwrite,
        Runnable commitCallback,
        FileService fileService,
        FilesystemOps filesystemOps
    ) throws IOException {
        this.outputHelper = outputHelper;
        this.path = path;
        this.javaPath = javaPath;
        this.lastModified = lastModified;
        this.extraMap = extraMap;
        this.restoreExtra = restoreExtra;
        this.commitCallback = commitCallback;
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        
        // With overwrite, an existing directory is refused and any other non-regular entry, such
        // as a symlink, fifo or device, is deleted first. That way CREATE opens a fresh regular
        // file instead of opening the existing special entry. An existing regular file is kept and
        // truncated by the open options. A NoSuchFileException here means nothing is at the path,
        // so there is nothing to clear.
        if (overwrite) {
            try {
                if (this.fileService.isDirectory(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("incompatible target");
                    
                } else if (!this.fileService.isRegularFile(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                    this.fileService.delete(javaPath);
                }
                
            } catch (NoSuchFileException ex) {
            }
        }
        
        this.channel = this.fileService.newByteChannel(javaPath, getOpenOptions(overwrite));
    }
    
    /**
     * With overwrite, the options create the file or truncate an existing one to zero length.
     * Without it, CREATE_NEW makes the open fail with FileAlreadyExistsException if anything
     * already exists at the path.
     */
    private static OpenOption[] getOpenOptions(boolean overwrite) {
        if (overwrite) {
            return new OpenOption[] {
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            };
        } else {
            return new OpenOption[] {
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            };
        }
    }
    
    @Override
    public ItemOutputPath getPath() {
        return path;
    }
    
    @Override
    public void start() throws IOException {
        // Moves the channel back to the start of the file so that writes begin at offset 0.
        channel.position(0);
    }
    
    @Override
    public int write(byte[] bytes, int pos, int len) throws IOException {
        // Wraps the caller's slice without copying and returns the byte count the channel reports.
        return channel.write(ByteBuffer.wrap(bytes, pos, len));
    }
    
    @Override
    public void commit() {
        // The flag is set before the callback runs, so the file is kept at close even if the
        // callback throws.
        committed = true;
        if (commitCallback != null) {
            commitCallback.run();
        }
    }
    
    @Override
    public void close() throws IOException {
        // A second close returns at once, so the channel is not closed twice and the uncommitted
        // file is not deleted twice.
        if (closed) {
            return;
        }
        closed = true;
        
        try {
            channel.close();
            
        } finally {
            // Runs in finally so an uncommitted file is removed even when closing the channel
            // fails.
            if (!committed) {
                fileService.deleteIfExists(javaPath);
            }
        }
    }
    
    @Override
    public void postClose() throws IOException {
        // Calling this before close throws IllegalStateException, because metadata must be applied
        // to the finished file.
        Preconditions.checkState(closed, "must be called after the item output has been closed");
        if (restoreExtra) {
            outputHelper.applyOwnershipAndMode(javaPath, extraMap);
        }
        outputHelper.applyItemMeta(javaPath, restoreExtra, extraMap);
        filesystemOps.setLastModified(
            path.getInterimTreePath().toJavaPath(),
            lastModified
        );
    }
}
