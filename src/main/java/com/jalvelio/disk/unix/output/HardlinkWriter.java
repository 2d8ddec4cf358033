/*
 * Creates a hard link at the given path to an earlier restored path when the writer is built, and
 * writes no content. The link is kept only if commit is called before close; otherwise close
 * deletes it. postClose does nothing, because a hard link shares its inode, and so its ownership,
 * mode and times, with the target, which was restored when it was written.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

class HardlinkWriter implements ItemWriter {
    private final ItemOutputPath path;
    private final Path javaPath;
    private boolean committed;
    private boolean closed;
    private final FileService fileService;
    
    HardlinkWriter(ItemOutputPath path, Path javaPath, Path targetPath, boolean overwrite, FileService fileService)
            throws IOException {
        this.path = path;
        this.javaPath = javaPath;
        this.fileService = fileService;
        
        // With overwrite, an existing directory is refused and any other existing entry is
        // deleted, regular files included, unlike FileWriter, which keeps and truncates regular
        // files. A NoSuchFileException means the path was already free.
        if (overwrite) {
            try {
                if (this.fileService.isDirectory(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("incompatible target");
                    
                } else {
                    this.fileService.delete(javaPath);
                }
                
            } catch (NoSuchFileException ex) {
            }
        }
        
        this.fileService.createLink(javaPath, targetPath);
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
        // Accepts and drops the content, reporting every byte as consumed.
        return len;
    }
    
    @Override
    public void commit() {
        committed = true;
    }
    
    @Override
    public void close() throws IOException {
        // close is idempotent, so a second call cannot delete anything.
        if (closed) {
            return;
        }
        closed = true;
        
        // An uncommitted item leaves no link behind.
        if (!committed) {
            fileService.deleteIfExists(javaPath);
        }
    }
    
    @Override
    public void postClose() {
    }
}
