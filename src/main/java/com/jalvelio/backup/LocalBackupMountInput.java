/*
 * Gives access to one mount point's backup files in a local folder, each named after the index id
 * plus a fixed suffix such as .index, .cache or .pi. The plain index and the cache open read-only.
 * The chunk, random-access, payload index and missing files open with READ, WRITE and CREATE.
 * Equality and hash code use the index id alone, so two inputs with different folders but the same
 * id are equal.
 */
package com.jalvelio.backup;

import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.scan.MountInput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

public class LocalBackupMountInput implements BackupMountMetaInput {

    /**
     * Folder that holds every file of this mount; all item paths resolve against it.
     */
    private final Path backupPath;
    /**
     * Its string form is the common prefix of every file name, with the suffix appended after it.
     */
    private final UUID indexId;
    private final FileService fileService;

    public LocalBackupMountInput(Path backupPath, UUID indexId,
    		FileService fileService) {
        // Nulls are rejected here, with the argument name as message, so later methods use the
        // fields without checks.
        this.backupPath = Preconditions.checkNotNull(backupPath, "backupPath");
        this.indexId = Preconditions.checkNotNull(indexId, "indexId");
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
    }

    public boolean exists() {
        // Goes through java.io.File rather than fileService, so it returns false when the index is
        // absent or is a directory.
        return resolveItemPath(".index").toFile().isFile();
    }

    public UUID getIndexId() {
        return indexId;
    }

    private Path resolveItemPath(String suffix) {
        // Appends the suffix to the id text directly, so each suffix carries its own leading dot;
        // suffix .index.chunks gives <backupPath>/<id>.index.chunks.
        return backupPath.resolve(indexId.toString() + suffix);
    }

    public Path getBackupPath() {
        return backupPath;
    }

    @Override
    public SeekableByteChannel openIndexChannel() throws IOException {
        // Opened with READ alone, unlike the chunk and random-access files, so this call is not
        // asked to create the index.
        return fileService.newByteChannel(resolveItemPath(".index"), StandardOpenOption.READ);
    }

    @Override
    public SeekableByteChannel openIndexChunksChannel() throws IOException {
        // Passed CREATE, so isIndexChunksPresent may become true after this open even if nothing
        // is written.
        return fileService.newByteChannel(resolveItemPath(".index.chunks"),
        		StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    public SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException {
        return fileService.newByteChannel(resolveItemPath(".index.extra"),
        		StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    public SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException {
        return fileService.newByteChannel(resolveItemPath(".index.nodes"),
        		StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    @Override
    public void connectPath(MountInput.ConnectionManager connectionManager) {
        connectionManager.connect(backupPath);
    }

    public SeekableByteChannel openPayloadIndexChannel() throws IOException {
    	return fileService.newByteChannel(resolveItemPath(".pi"), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    public SeekableByteChannel openPayloadMissingChannel() throws IOException {
    	return fileService.newByteChannel(resolveItemPath(".missing"), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    Path getCachePath() {
        return resolveItemPath(".cache");
    }

    Path getTemporaryCachePath() {
        // Differs from getCachePath only by a trailing tilde, in the same folder.
        return resolveItemPath(".cache~");
    }

    public long getIndexSize() {
        // java.io.File.length gives 0 when the index file is absent rather than throwing.
        return resolveItemPath(".index").toFile().length();
    }

    public boolean isIndexChunksPresent() {
    	// Presence checks here go through fileService, unlike exists and getIndexSize.
    	return fileService.isRegularFile(resolveItemPath(".index.chunks"));
    }

    public boolean isIndexRandomAccessIndexPresent() {
    	return fileService.isRegularFile(resolveItemPath(".index.nodes"));
    }

    public boolean isIndexRandomAccessInfoPresent() {
    	return fileService.isRegularFile(resolveItemPath(".index.extra"));
    }

    @Override
    public SeekableByteChannel openCacheChannel() throws IOException {
        // Read-only; unlike the payload files, the cache is not asked to be created here.
        Path cachePath = getCachePath();
        return fileService.newByteChannel(cachePath, StandardOpenOption.READ);
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LocalBackupMountInput)) {
            return false;
        } else {
            // Instances belong to the same sub-class.
            if (this.getClass() != o.getClass()) {
                return false;
            }

            LocalBackupMountInput that = (LocalBackupMountInput) o;

            // Only the index id is compared; backupPath and fileService play no part, matching
            // hashCode.
            if (!indexId.equals(that.indexId)) return false;

            return true;
        }

    }

    @Override
    public int hashCode() {
        // Kept in step with equals, which compares only indexId.
        return indexId.hashCode();
    }
}
