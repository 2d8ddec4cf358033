/*
 * Creates a symbolic link at the item's interim tree path, using the link text stored under
 * UNIX_SYMLINK_INFO, when the writer is built. An existing directory is refused, any other
 * existing entry is replaced only with overwrite, and otherwise the exception propagates. There is
 * no content: write reports zero bytes and the other stream methods do nothing. postClose restores
 * ownership only (with restoreExtra), then item metadata and the last-modified time.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

class SymlinkWriter implements ItemWriter {
    private final OutputHelper outputHelper;
    private final ItemOutputPath path;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    
    SymlinkWriter(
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
        
        // Read without a presence check. Going through Paths.get keeps the stored text as is, so a
        // relative target stays relative to the link's directory.
        String symlinkTarget = extraMap.get("UNIX_SYMLINK_INFO").getText();
        
        try {
            this.fileService.createSymbolicLink(javaPath, Paths.get(symlinkTarget));
            
        } catch (FileAlreadyExistsException ex) {
            // Judged without following links, so an existing symlink to a directory is deleted and
            // recreated, not refused.
            if (this.fileService.isDirectory(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("incompatible target", ex);
                
            } else if (overwrite) {
                this.fileService.delete(javaPath);
                this.fileService.createSymbolicLink(javaPath, Paths.get(symlinkTarget));
                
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
        // Only owner and group are restored; no mode is applied to the link.
        if (restoreExtra) {
            outputHelper.applyOwnership(javaPath, extraMap);
        }
        outputHelper.applyItemMeta(javaPath, restoreExtra, extraMap);
        filesystemOps.setLastModified(
            path.getInterimTreePath().toJavaPath(),
            lastModified
        );
    }
}
