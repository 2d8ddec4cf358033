package com.jalvelio.layout;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

/**
 * The top record of one backup: whose it is, when it was made, the backup set, how paths compare,
 * the JSON detail, the key table (the backup key encrypted under each key that may open it) and the
 * encrypted mount table (IV, tag, then ciphertext; see {@link MountTable}).
 * <p>
 * The version is the layout format version, which also tells {@link MountTable#toList} what a
 * mount table holds. A layout built here has {@link #CURRENT_VERSION}; a layout read keeps the
 * version it was stored with, so its mount table still reads back when it is written again.
 */
public class Layout {

    /**
     * The version of layouts built by this client: mount tables written by
     * {@link MountTable#toByteArray} carry an erasure count but no malware entries.
     */
    public static final int CURRENT_VERSION = 11;

    private final int version;
    private final UUID accountId;
    private final long backupDateInSeconds;
    private final UUID backupSetId;
    private final boolean caseSensitive;
    private final LayoutDetail detail;
    private final byte[] keyTable;
    private final byte[] mountTable;

    public Layout(UUID accountId, long backupDateInSeconds, UUID backupSetId, boolean caseSensitive,
                  LayoutDetail detail, byte[] keyTable, byte[] mountTable) {
        // A layout built here always has CURRENT_VERSION; only the other constructor takes a
        // stored version.
        this(CURRENT_VERSION, accountId, backupDateInSeconds, backupSetId, caseSensitive, detail, keyTable, mountTable);
    }

    public Layout(int version, UUID accountId, long backupDateInSeconds, UUID backupSetId, boolean caseSensitive,
                  LayoutDetail detail, byte[] keyTable, byte[] mountTable) {
        // Only the lower bound is checked here; LayoutReader also rejects versions above
        // LayoutFormat.MAX_VERSION.
        Preconditions.checkArgument(version > 0, "invalid layout version: %s", version);
        this.version = version;
        this.accountId = Preconditions.checkNotNull(accountId, "accountId");
        this.backupDateInSeconds = backupDateInSeconds;
        this.backupSetId = Preconditions.checkNotNull(backupSetId, "backupSetId");
        this.caseSensitive = caseSensitive;
        this.detail = Preconditions.checkNotNull(detail, "detail");
        // Both arrays are copied, so later changes to the caller's arrays change neither the
        // layout nor its equals and hashCode.
        this.keyTable = Preconditions.checkNotNull(keyTable, "keyTable").clone();
        this.mountTable = Preconditions.checkNotNull(mountTable, "mountTable").clone();
    }

    public int getVersion() {
        return version;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public long getBackupDateInSeconds() {
        return backupDateInSeconds;
    }

    public Instant getBackupDate() {
        // Throws DateTimeException when the seconds lie outside the range Instant supports.
        return Instant.ofEpochSecond(backupDateInSeconds);
    }

    public UUID getBackupSetId() {
        return backupSetId;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public LayoutDetail getDetail() {
        return detail;
    }

    /**
     * A copy, so the layout stays unchanged.
     */
    public byte[] getKeyTable() {
        return keyTable.clone();
    }

    /**
     * The encrypted mount table as stored: 12-byte IV, 16-byte tag, then the ciphertext. A copy,
     * so the layout stays unchanged when the caller decrypts in place.
     */
    public byte[] getMountTable() {
        return mountTable.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Layout layout = (Layout) o;
        // Arrays compare by content, so two layouts read from the same bytes are equal.
        return version == layout.version
                && backupDateInSeconds == layout.backupDateInSeconds
                && caseSensitive == layout.caseSensitive
                && accountId.equals(layout.accountId)
                && backupSetId.equals(layout.backupSetId)
                && detail.equals(layout.detail)
                && Arrays.equals(keyTable, layout.keyTable)
                && Arrays.equals(mountTable, layout.mountTable);
    }

    @Override
    public int hashCode() {
        int result = java.util.Objects.hash(version, accountId, backupDateInSeconds, backupSetId, caseSensitive, detail);
        // Content hashes, to agree with the content comparison in equals.
        result = 31 * result + Arrays.hashCode(keyTable);
        result = 31 * result + Arrays.hashCode(mountTable);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the key table and mount table bytes.
        return "Layout{" +
                "version=" + version +
                ", accountId=" + accountId +
                ", backupDateInSeconds=" + backupDateInSeconds +
                ", backupSetId=" + backupSetId +
                ", caseSensitive=" + caseSensitive +
                ", detail=" + detail +
                '}';
    }
}
