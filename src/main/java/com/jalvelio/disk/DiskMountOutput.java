/*
 * Writes a restored tree onto the local disk through a FileService: tree paths become platform
 * paths, nodes and node links become directories, and item content is streamed into files by
 * DiskItemWriter. Callers get output objects from the create methods and then drive them; for
 * items the order is createWriter, start, write, commit, close, postClose. All metadata steps go
 * through writeBasicInfo, which here only sets the last-modified time, so the four protected
 * write*BasicInfo hooks let a subclass treat items, nodes and links differently. Item links get no
 * output object.
 */
package com.jalvelio.disk;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.DefaultItemOutputPath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Optional;

public class DiskMountOutput implements MountOutput {
    
    /**
     * Shared by every output object created here; DiskItemOutput and DiskItemWriter hold their own
     * reference to the same instance.
     */
    private final FileService fileService;
    
    public DiskMountOutput(FileService fileService) {
        this.fileService = fileService;
    }

    @Override
    public Path getNodeOutputPath(TreePath path) {
        String fullPath = path.getFullPath(Joiner.on(File.separatorChar));
        return Paths.get(fullPath);
    }
    
    @Override
    public ItemOutputPath getItemOutputPath(TreePath path) {
        return new DefaultItemOutputPath(path);
    }

    @Override
    public void createRoot(TreePath indexPath) throws IOException {
        // An empty index path means nothing is created; otherwise missing parents are created as
        // well, and an existing directory is left alone.
        if(!indexPath.isEmpty()) {
            Path rootPath = getNodeOutputPath(indexPath);
            if(!fileService.isDirectory(rootPath)) {
                fileService.createDirectories(rootPath);
            }
        }
    }
    
    @Override
    public ItemOutput createItem(final ItemOutputPath path, final long size, final String dataFormat, final long lastModified, final ExtraMap extraMap, boolean restoreExtra) {
        // Only "STANDARD" is accepted; any other value, null included, fails with
        // IllegalArgumentException before any file is touched.
        Preconditions.checkArgument("STANDARD".equals(dataFormat), "Unsupported data format %s", dataFormat);
        return new DiskItemOutput(fileService, path, lastModified, extraMap, restoreExtra);
    }
    
    @Override
    public Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // The node is written at the alternate path; the original path is not read here.
        return Optional.of(new DiskNodeOutput(alternatePath, lastModified, extraMap, restoreExtra));
    }
    
    @Override
    public Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Node links are written as plain directories at the given path; see DiskNodeLinkOutput.
        return Optional.of(new DiskNodeLinkOutput(path, lastModified, extraMap, restoreExtra));
    }
    
    @Override
    public Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Item links get no output object, so nothing is created on disk for them.
        return Optional.empty();
    }
    
    /**
     * These four hooks all delegate to writeBasicInfo; overriding one changes metadata handling
     * for that kind of entry only.
     */
    protected void writeItemBasicInfo(Path path, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
        writeBasicInfo(path, lastModified, extraMap, restoreExtra);
    }
    
    protected void writeNodeBasicInfo(Path path, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
        writeBasicInfo(path, lastModified, extraMap, restoreExtra);
    }
    
    protected void writeItemLinkBasicInfo(Path path, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
        writeBasicInfo(path, lastModified, extraMap, restoreExtra);
    }
    
    protected void writeNodeLinkBasicInfo(Path path, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
        writeBasicInfo(path, lastModified, extraMap, restoreExtra);
    }
    
    /**
     * Converts the millisecond timestamp to a FileTime and sets it as the last-modified time; the
     * extra map and restore flag are passed along for overriding subclasses but not read here.
     */
    protected void writeBasicInfo(Path path, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
        fileService.setLastModifiedTime(path, FileTime.fromMillis(lastModified));
    }
    
    /**
     * Creates one directory per node and stamps its time; plain directories need no final metadata
     * step.
     */
    private final class DiskNodeOutput implements NodeOutput {
        private final TreePath path;
        private final long lastModified;
        private final ExtraMap extraMap;
        private final boolean restoreExtra;
        
        private DiskNodeOutput(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
            this.restoreExtra = restoreExtra;
        }

        public String getPath() {
            return path.getFullPath(File.separator);
        }
        
        public void create(boolean overwrite) throws IOException {
            Path path = this.path.toJavaPath();
            try {
                // A path without a parent is a filesystem root or a single relative segment; such
                // a path is neither created nor stamped.
                if (path.getParent() != null) {
                    fileService.createDirectory(path);
                    writeNodeBasicInfo(path, lastModified, extraMap, restoreExtra);
                }
            } catch (FileAlreadyExistsException ex) {
                // If something already exists and overwrite is off, the exception propagates
                // unchanged.
                if (!overwrite) {
                    throw ex;
                }
                // With overwrite, a file or symlink in the way is replaced by a directory; an
                // existing directory is kept and its time is not rewritten here.
                if (fileService.isRegularFile(path) || fileService.isSymbolicLink(path)) {
                    fileService.delete(path);
                    fileService.createDirectory(path);
                    writeNodeBasicInfo(path, lastModified, extraMap, restoreExtra);
                }
            }
        }
        
        /**
         * Sets the time again; calling it after the directory's children have been created keeps
         * their creation from changing the stamped time.
         */
        public void writeMeta() throws IOException {
            writeNodeBasicInfo(path.toJavaPath(), lastModified, extraMap, restoreExtra);
        }
        
        public void writeFinalMeta() {
            // nothing to do
        }
    }
    
    /**
     * Node links are written as ordinary directories; unlike DiskNodeOutput, an existing entry is
     * never replaced.
     */
    private final class DiskNodeLinkOutput implements LinkOutput {
        private final TreePath path;
        private final long lastModified;
        private final ExtraMap extraMap;
        private final boolean restoreExtra;
        
        private DiskNodeLinkOutput(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
            this.restoreExtra = restoreExtra;
        }

        public TreePath getOutputPath() {
            return path;
        }
        
        public void create(boolean overwrite) throws IOException {
            Path path = this.path.toJavaPath();
            try {
                fileService.createDirectory(path);
                writeNodeLinkBasicInfo(path, lastModified, extraMap, restoreExtra);
            } catch (FileAlreadyExistsException ex) {
                // A file or symlink in the way becomes an "incompatible target" IOException that
                // wraps the original; an existing directory rethrows the
                // FileAlreadyExistsException as it is.
                if (fileService.isRegularFile(path) || fileService.isSymbolicLink(path)) {
                    throw new IOException("incompatible target", ex);
                } else {
                    throw ex;
                }
            }            
        }
        
        public void writeMeta() throws IOException {
            writeNodeLinkBasicInfo(path.toJavaPath(), lastModified, extraMap, restoreExtra);
        }
    }
    
    /**
     * Per-item state handed on to each DiskItemWriter; the file lives at the interim tree path of
     * the output path.
     */
    private final class DiskItemOutput implements ItemOutput {
        private final FileService fileService;
        private final ItemOutputPath path;
        private final long lastModified;
        private final ExtraMap extraMap;
        private boolean restoreExtra;
        
        private DiskItemOutput(FileService fileService, ItemOutputPath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
            this.fileService = fileService;
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
            this.restoreExtra = restoreExtra;
        }

        public ItemWriter createWriter(boolean overwrite) throws IOException {
            OpenOption[] options = getOpenOptions(overwrite);            
            try {
                return new DiskItemWriter(fileService, path, options, lastModified, extraMap, restoreExtra);
            } catch (FileAlreadyExistsException e) {
                if(fileService.isDirectory(path.getInterimTreePath().toJavaPath())) {
                    throw new IOException("incompatible target", e);
                } else {
                    throw e;
                }
            }
        }

        public ItemOutputPath getOutputPath() {
            return path;
        }

        public void delete() throws IOException {
            // Deletes the file at the interim path, the same path the writer writes to.
            fileService.delete(path.getInterimTreePath().toJavaPath());
        }
        
        public void writeMeta() throws IOException {
            writeItemBasicInfo(path.getInterimTreePath().toJavaPath(), lastModified, extraMap, restoreExtra);
        }
    }        

    /**
     * With overwrite, an existing file is opened and truncated to zero length, or created if
     * absent; without it, CREATE_NEW makes the open fail with FileAlreadyExistsException when
     * anything already exists at the path.
     */
    public static OpenOption[] getOpenOptions(boolean overwrite) {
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

    /**
     * Streams one item's bytes into a channel opened in the constructor, so the target file exists
     * as soon as the writer is built. The file is kept only if commit is called before close;
     * otherwise close deletes it.
     */
    private class DiskItemWriter implements ItemWriter {
        private final FileService fileService;
        private final ItemOutputPath path;
        private final Path currentPath;
        private final long lastModified;
        private final ExtraMap extraMap;
        private final SeekableByteChannel channel;
        /**
         * Set by commit; close reads it to decide whether the written file is kept.
         */
        private boolean committed;
        /**
         * Guards close so it runs once; postClose requires it to be set.
         */
        private boolean closed;
        private final boolean restoreExtra;

        DiskItemWriter(FileService fileService, ItemOutputPath path, OpenOption[] options, long lastModified, ExtraMap extraMap, boolean restoreExtra) throws IOException {
            this.fileService = fileService;
            this.path = path;
            // Resolved once so that close and postClose act on the same file the channel writes.
            this.currentPath = path.getInterimTreePath().toJavaPath();
            this.lastModified = lastModified;
            this.extraMap = extraMap;
            channel = fileService.newByteChannel(currentPath, options);
            this.restoreExtra = restoreExtra;
        }

        public ItemOutputPath getPath() {
            return path;
        }

        public void start() throws IOException {
            // Rewinds to byte zero so the next writes start at the beginning of the file.
            channel.position(0);
        }

        public int write(byte[] data, int offset, int length) throws IOException {
            // Returns how many bytes the channel accepted; wrapping shares the caller's array
            // instead of copying it.
            return channel.write(ByteBuffer.wrap(data, offset, length));
        }

        public void commit() {
            committed = true;
        }
            
        public void close() throws IOException {
            // A second close does nothing, so the channel is not closed twice and the file is not
            // deleted twice.
            if (closed) {
                return;
            }
            closed = true;
            try {
                channel.close();
            } finally {
                if (!committed) {
                    fileService.deleteIfExists(currentPath);
                }
            }
        }
        
        public void postClose() throws IOException {
            // Throws IllegalStateException unless close has run; setting the time after closing
            // means no later write through the channel can change it.
            Preconditions.checkState(closed, "must be called after the item output has been closed");
            writeItemBasicInfo(currentPath, lastModified, extraMap, restoreExtra);
        }        
    }

}
