/*
 * Creates a named pipe at the item's interim tree path when the writer is built, then restores its
 * metadata after close. Its mode is taken from UNIX_SECURITY_INFO when present, else 0600. An
 * existing entry is refused if it is a directory, replaced if overwrite is set, and otherwise the
 * exception is rethrown. No content is written: the stream methods do nothing. postClose restores
 * ownership and mode (with restoreExtra), item metadata and the last-modified time, in that order.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.unix.UnixSecurityInfo;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

class FifoWriter implements ItemWriter {
    private final OutputHelper outputHelper;
    private final ItemOutputPath path;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    
    FifoWriter(
        OutputHelper outputHelper,
        ItemOutputPath path,
        long lastModified,
        ExtraMap extraMap,
        boolean restoreExtra,
        boolean overwrite,
        FileService fileService,
        FilesystemOps filesystemOps
    ) throws IOException {
        this.outputHelper = outputHelper;
        this.path = path;
        this.lastModified = lastModified;
        this.extraMap = extraMap;
        this.restoreExtra = restoreExtra;
        this.javaPath = path.getInterimTreePath().toJavaPath().toAbsolutePath();
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        
        // Default owner-only read and write mode, replaced by the stored mode if a security entry
        // exists.
        int mode = Modes.RW_______;
        if (extraMap.containsKey("UNIX_SECURITY_INFO")) {
            mode = UnixSecurityInfo.deserialise(
                extraMap.get("UNIX_SECURITY_INFO").getData()
            ).getMode();
        }
        
        // Creation is tried first; only a FileAlreadyExistsException leads to the directory check,
        // delete and single retry.
        try {
            this.filesystemOps.mkfifo(javaPath, mode);
            
        } catch (FileAlreadyExistsException ex) {
            // Checked without following links, so an existing symlink to a directory is deleted
            // rather than refused.
            if (this.fileService.isDirectory(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("incompatible target", ex);
                
            } else if (overwrite) {
                this.fileService.delete(javaPath);
                this.filesystemOps.mkfifo(javaPath, mode);
                
            } else {
                throw ex;
            }
        }
    }    
    
    @Override
    public ItemOutputPath getPath() {
        return path;
    }
    
    @Override
    public void start() {
    }
    
    @Override
    public int write(byte[] bytes, int pos, int len) {
        // Reports zero bytes taken, unlike DeviceWriter and HardlinkWriter, which report the full
        // length.
        return 0;
    }
    
    @Override
    public void commit() {
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public void postClose() throws IOException {
        // chown and chmod happen only with restoreExtra; the item metadata writers still run,
        // filtered by that flag.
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
