/*
 * Declares the low-level filesystem operations used by the writers, so they can be swapped out.
 * The default implementation sets timestamps with Files.setLastModifiedTime and sets mode, uid and
 * gid through the NIO "unix" attribute view without following links. Its device and fifo creation
 * methods only log a localized warning and create nothing.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface FilesystemOps {
    void setLastModified(Path path, long ms) throws IOException;
    
    void chmod(Path path, int mode) throws IOException;
    
    void chown(Path path, int uid, int gid) throws IOException;
    
    void mknodBlock(Path path, int mode, int major, int minor) throws IOException;
    
    void mknodCharacter(Path path, int mode, int major, int minor) throws IOException;
    
    void mkfifo(Path path, int mode) throws IOException;
    
    /**
     * strRes formats the warning messages; each of these methods passes only the path as the
     * message argument.
     */
    static FilesystemOps getDefaultFilesystemOps(StringResource strRes) {
        return new FilesystemOps() {
            private final Logger log = LoggerFactory.getLogger(FilesystemOps.class);
            
            @Override
            public void setLastModified(Path path, long lastModifiedMs) throws IOException {
                Files.setLastModifiedTime(
                    path,
                    FileTime.fromMillis(lastModifiedMs)
                );
            }
            
            @Override
            public void chmod(Path path, int mode) throws IOException {
                // Uses the "unix" attribute view, so Files.setAttribute throws
                // UnsupportedOperationException where that view is unavailable; NOFOLLOW_LINKS
                // targets a link itself rather than what it points to.
                Files.setAttribute(path, "unix:mode", mode, LinkOption.NOFOLLOW_LINKS);
            }
            
            @Override
            public void chown(Path path, int uid, int gid) throws IOException {
                // uid and gid are set in two separate calls, so if setting the gid fails the new
                // uid has already been applied.
                Files.setAttribute(path, "unix:uid", uid, LinkOption.NOFOLLOW_LINKS);
                Files.setAttribute(path, "unix:gid", gid, LinkOption.NOFOLLOW_LINKS);
            }
            
            @Override
            public void mknodBlock(Path path, int mode, int major, int minor) {
                log.warn(strRes.format(
                    "restoring.of.block.device.0.not.supported",
                    path
                ));
            }
            
            @Override
            public void mknodCharacter(Path path, int mode, int major, int minor) {
                log.warn(strRes.format(
                    "restoring.of.character.device.0.not.supported",
                    path
                ));
            }
            
            @Override
            public void mkfifo(Path path, int mode) {
                log.warn(strRes.format(
                    "restoring.of.fifo.0.not.supported",
                    path
                ));
            }
        };
    }
}
