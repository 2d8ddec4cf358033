package com.jalvelio.backup.layout;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutWriter;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A backup's layout bound to where it lies: the backup directory (which holds the mount indexes)
 * and the layout file. The layout's key table holds the backup key encrypted with each user key;
 * its mount table is encrypted with the backup key and stored as IV, tag, then ciphertext.
 */
public class LayoutInfo {
    /**
     * Stored mount table: bytes 0 to 11 hold the IV, bytes 12 to 27 the tag, and the ciphertext
     * starts at 28.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final Path backupPath;
    private final Path layoutPath;
    private final Layout layout;

    public LayoutInfo(FileService fileService, ObjectMapper objectMapper, Path backupPath, Path layoutPath, Layout layout) {
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.backupPath = Preconditions.checkNotNull(backupPath, "backupPath");
        this.layoutPath = Preconditions.checkNotNull(layoutPath, "layoutPath");
        this.layout = Preconditions.checkNotNull(layout, "layout");
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * @return the directory of the backup, holding its layout and mount indexes.
     */
    public Path getBackupPath() {
        return backupPath;
    }

    public Path getLayoutPath() {
        return layoutPath;
    }

    /**
     * @return the backup date of the layout.
     */
    public Instant getDate() {
        return layout.getBackupDate();
    }

    /**
     * @param indexId id of a mount's index
     * @return the file of that index in the backup directory.
     */
    public Path getIndexPath(UUID indexId) {
        // For example, an id becomes "<id>.index" directly in the backup directory.
        return backupPath.resolve(indexId.toString() + ".index");
    }

    /**
     * @param decryption decryption to use
     * @param userKey    a key that may be in the layout's key table
     * @return the backup key, when the given key opens the key table.
     * @throws IOException if the key table could not be decrypted
     */
    public Optional<SecureKey> getBackupKey(DecryptionService decryption, SecureKey userKey) throws IOException {
        final byte[] keyTable = layout.getKeyTable();
        // The whole key table is passed along with its full length.
        return decryption.decryptKey(keyTable, keyTable.length, userKey);
    }

    /**
     * @return whether the given key opens the layout's key table.
     * @throws IOException if the key table could not be decrypted
     */
    public boolean checkKey(DecryptionService decryption, SecureKey userKey) throws IOException {
        final byte[] keyTable = layout.getKeyTable();
        return decryption.checkKey(keyTable, keyTable.length, userKey);
    }

    /**
     * Decrypts and reads the mount table.
     *
     * @param decryption decryption to use
     * @param backupKey  the backup key (see {@link #getBackupKey})
     * @return the mounts of the backup.
     * @throws IOException if the table could not be decrypted (e.g. wrong key) or read
     */
    public ImmutableList<MountEntry> getMounts(DecryptionService decryption, SecureKey backupKey) throws IOException {
        final byte[] stored = layout.getMountTable();
        // Fewer than 28 bytes cannot hold the IV and tag. Exactly 28 gives an empty ciphertext and
        // so an empty plaintext.
        if (stored.length < GCM_IV_LENGTH + GCM_TAG_LENGTH) {
            throw new IOException("mount table too short: " + stored.length + " bytes in " + layoutPath);
        }
        final byte[] iv = Arrays.copyOfRange(stored, 0, GCM_IV_LENGTH);
        final byte[] tag = Arrays.copyOfRange(stored, GCM_IV_LENGTH, GCM_IV_LENGTH + GCM_TAG_LENGTH);
        final int dataOffset = GCM_IV_LENGTH + GCM_TAG_LENGTH;
        // The plaintext is sized as the ciphertext. For example, a 100-byte table gives room for
        // 72 bytes.
        final byte[] plain = new byte[stored.length - dataOffset];
        final int length = decryption.decryptGCM(backupKey, iv, tag, stored, dataOffset, plain.length, plain, 0);
        // Trimmed only when decryption reports fewer bytes than the buffer holds; otherwise the
        // buffer is used without copying.
        final byte[] mountTable = length == plain.length ? plain : Arrays.copyOf(plain, length);
        // The layout's case sensitivity decides how mount paths compare, and its version is passed
        // along to the parser.
        return MountTable.toList(new TreePathFactory(layout.isCaseSensitive()), mountTable, layout.getVersion());
    }

    /**
     * Writes the layout to its layout file, replacing an older one.
     *
     * @throws IOException if it could not be written
     */
    public void store() throws IOException {
        // toAbsolutePath makes sure a bare file name still has a parent directory to create.
        fileService.createDirectories(layoutPath.toAbsolutePath().getParent());
        fileService.write(layoutPath, LayoutWriter.toByteArray(objectMapper, layout));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LayoutInfo that = (LayoutInfo) o;
        // fileService and objectMapper are left out, so equal layouts at the same paths are equal
        // whatever services they were given.
        return backupPath.equals(that.backupPath)
                && layoutPath.equals(that.layoutPath)
                && layout.equals(that.layout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupPath, layoutPath, layout);
    }

    @Override
    public String toString() {
        // Only the layout path and date are shown; keys and the mount table never appear.
        return "LayoutInfo{layoutPath=" + layoutPath + ", date=" + getDate() + '}';
    }
}
