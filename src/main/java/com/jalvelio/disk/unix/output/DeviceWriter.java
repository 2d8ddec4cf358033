/*
 * Recreates a block or character device node at the item's interim tree path as soon as the writer
 * is built, then restores its metadata once the item is closed. The node's type and major and
 * minor numbers come from the UNIX_DEVICE_INFO entry of the extra map. Its mode comes from
 * UNIX_SECURITY_INFO when that entry is present, otherwise 0600. The stream methods start, commit
 * and close do nothing, and write accepts and drops every byte. postClose applies ownership and
 * mode (only with restoreExtra), then item metadata, then the last-modified time.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.unix.UnixDeviceInfo;
import com.jalvelio.disk.unix.UnixSecurityInfo;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

class DeviceWriter implements ItemWriter {
    private final OutputHelper outputHelper;
    private final ItemOutputPath path;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    
    DeviceWriter(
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
        // Absolute form of the interim tree path, resolved against the working directory;
        // postClose sets the timestamp through the unresolved form of the same path.
        this.javaPath = path.getInterimTreePath().toJavaPath().toAbsolutePath();
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        
        // Default when no security info is stored: owner read and write only.
        int mode = Modes.RW_______;
        if (extraMap.containsKey("UNIX_SECURITY_INFO")) {
            mode = UnixSecurityInfo.deserialise(
                extraMap.get("UNIX_SECURITY_INFO").getData()
            ).getMode();
        }
        
        // Unlike the security entry, the device entry is read without a presence check.
        UnixDeviceInfo deviceInfo = UnixDeviceInfo.deserialise(
            extraMap.get("UNIX_DEVICE_INFO").getData()
        );
        
        // A path that already exists is handled as follows: an existing directory is refused, with
        // overwrite the entry is deleted and creation retried once, otherwise the original
        // exception propagates. A failure on the retry is not caught.
        try {
            createDevice(deviceInfo, mode);
            
        } catch (FileAlreadyExistsException ex) {
            // NOFOLLOW_LINKS judges the entry itself, so a symlink pointing at a directory counts
            // as a non-directory and can be replaced.
            if (this.fileService.isDirectory(javaPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("incompatible target", ex);
                
            } else if (overwrite) {
                this.fileService.delete(javaPath);
                createDevice(deviceInfo, mode);
                
            } else {
                throw ex;
            }
        }
    }
    
    /**
     * Picks the mknod variant from the stored device type, passing the same path, mode and numbers
     * to either one.
     */
    private void createDevice(UnixDeviceInfo deviceInfo, int mode) throws IOException {
        switch (deviceInfo.getType()) {
            case BLOCK:
                filesystemOps.mknodBlock(
                    javaPath,
                    mode,
                    deviceInfo.getMajor(),
                    deviceInfo.getMinor()
                );
                break;
                
            case CHARACTER:
                filesystemOps.mknodCharacter(
                    javaPath,
                    mode,
                    deviceInfo.getMajor(),
                    deviceInfo.getMinor()
                );
                break;
                
            default:
                // Only BLOCK and CHARACTER are handled; any other type reaching here is an
                // internal error.
                throw new AssertionError();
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
        // Reports the full length as consumed, so a caller feeding content sees every byte
        // accepted while nothing is stored.
        return len;
    }
    
    @Override
    public void commit() {
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public void postClose() throws IOException {
        // Ownership and mode are restored only when extra data restoration is requested; item
        // metadata always runs, with restoreExtra deciding which of its writers take part.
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
