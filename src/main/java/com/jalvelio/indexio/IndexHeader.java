/*
 * Final-field record describing an index: identifiers, path settings, backup date, operating
 * system, backup sets, data formats, extra map keys and extra data, plus a format version. The
 * public constructor leaves the version at UNKNOWN_VERSION, and persisted copies every field under
 * a given version. Both constructors pass through one checking constructor, and equals and
 * hashCode cover the version, so a header and its persisted copy compare unequal unless the
 * version given is -1.
 */
package com.jalvelio.indexio;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Objects;
import java.util.UUID;

public class IndexHeader {
    /**
     * Marks a header not yet given a format version.
     */
    public static final int UNKNOWN_VERSION = -1;

    public final static long MAGIC = 4698746762377697802L;

    /**
     * Left at UNKNOWN_VERSION by the public constructor; set only through the package-private
     * constructor or persisted.
     */
    private final int version;
    private final UUID indexId;
    private final UUID accountId;
    private final String comparator;
    private final boolean pathCaseSensitive;
    /**
     * Not null-checked, unlike most other reference fields.
     */
    private final TreePath indexPath;
    private final long backupDateInSeconds;
    private final String operatingSystem;

    private final UUID backupSet;
    private final ImmutableList<BackupSetInfo> backupSets;

    /**
     * Non-empty, as is backupSets; the constructor rejects empty lists.
     */
    private final ImmutableList<String> dataFormats;
    private final ImmutableList<ExtraKeyInfo> extraMapKeys;
    private final ExtraMap extra;

    /**
     * Public entry point; fixes the version at UNKNOWN_VERSION so callers outside the package
     * cannot set it.
     */
    public IndexHeader(UUID indexId, UUID accountId, String comparator, boolean pathCaseSensitive,
                       TreePath indexPath, long backupDateInSeconds, String operatingSystem,
                       ImmutableList<String> dataFormats, ImmutableList<ExtraKeyInfo> extraMapKeys, ExtraMap extra,
                       UUID backupSet, ImmutableList<BackupSetInfo> backupSets) {
        this(UNKNOWN_VERSION, indexId, accountId, comparator, pathCaseSensitive, indexPath,
                backupDateInSeconds, operatingSystem, dataFormats, extraMapKeys, extra, backupSet, backupSets);
    }

    IndexHeader(int version, UUID indexId, UUID accountId, String comparator, boolean pathCaseSensitive,
                       TreePath indexPath, long backupDateInSeconds, String operatingSystem,
                       ImmutableList<String> dataFormats, ImmutableList<ExtraKeyInfo> extraMapKeys,
                ExtraMap extra, UUID backupSet, ImmutableList<BackupSetInfo> backupSets
                ) {
        // Every reference argument except indexPath must be non-null, and both lists must be
        // non-empty, else NullPointerException or IllegalArgumentException is thrown before any
        // field is set.
        Objects.requireNonNull(indexId, "indexId");
        Objects.requireNonNull(accountId, "accountId");
        Objects.requireNonNull(comparator, "comparator");
        Objects.requireNonNull(operatingSystem, "operatingSystem");
        Objects.requireNonNull(dataFormats, "dataFormats");
        Objects.requireNonNull(extraMapKeys, "extraMapKeys");
        Objects.requireNonNull(extra, "extra");
        Objects.requireNonNull(backupSet, "backupSet");
        Objects.requireNonNull(backupSets, "backupSets");
        Preconditions.checkArgument(dataFormats.size() > 0, "must contain at least one data format");
        Preconditions.checkArgument(backupSets.size() > 0, "must contain at least one backup set");

        this.version = version;
        this.indexId = indexId;
        this.accountId = accountId;
        this.pathCaseSensitive = pathCaseSensitive;
        this.indexPath = indexPath;
        this.comparator = comparator;
        this.backupDateInSeconds = backupDateInSeconds;
        this.operatingSystem = operatingSystem;
        this.backupSet = backupSet;
        this.backupSets = backupSets;
        this.extra = extra;
        this.dataFormats = dataFormats;
        this.extraMapKeys = extraMapKeys;
    }

    /**
     * Returns a new header identical in every field but the version, leaving the receiver
     * unchanged. For example, persisted(3) on a fresh header yields version 3 while the original
     * keeps -1.
     */
    IndexHeader persisted(int version) {
        return new IndexHeader(version, indexId, accountId, comparator, pathCaseSensitive, indexPath,
                backupDateInSeconds, operatingSystem, dataFormats, extraMapKeys, extra, backupSet, backupSets);
    }

    public int getVersion() {
        return version;
    }

    public UUID getIndexId() {
        return indexId;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public String getComparator() {
        return comparator;
    }

    public boolean isPathCaseSensitive() {
        return pathCaseSensitive;
    }

    public TreePath getIndexPath() {
        return indexPath;
    }

    public long getBackupDateInSeconds() {
        return backupDateInSeconds;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public UUID getBackupSet() {
        return backupSet;
    }

    public ExtraMap getExtra() {
        return extra;
    }

    public ImmutableList<String> getDataFormats() {
        return dataFormats;
    }

    public ImmutableList<ExtraKeyInfo> getExtraMapKeys() {
        return extraMapKeys;
    }

    public ImmutableList<BackupSetInfo> getBackupSets() {
        return backupSets;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // IndexHeader.
        if (o == null || getClass() != o.getClass()) return false;
        final IndexHeader that = (IndexHeader) o;
        if (version  != that.version) return false;
        if (!indexId.equals(that.indexId)) return false;
        if (!accountId.equals(that.accountId)) return false;
        if(backupDateInSeconds != that.backupDateInSeconds) return false;
        if(pathCaseSensitive != that.pathCaseSensitive) return false;
        if(!indexPath.equals(that.indexPath)) return false;
        if(!backupSet.equals(that.backupSet)) return false;
        // Lists are compared element by element in order, so the same backup sets in another order
        // are unequal.
        if (!Iterables.elementsEqual(backupSets, that.backupSets)) return false;
        if(!comparator.equals(that.comparator)) return false;
        if (!Iterables.elementsEqual(dataFormats, that.dataFormats)) return false;
        if (!extra.equals(that.extra)) return false;
        if (!Iterables.elementsEqual(extraMapKeys, that.extraMapKeys)) return false;
        if (!operatingSystem.equals(that.operatingSystem)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // accountId is left out of the hash, which still keeps the contract: headers equal by
        // equals agree on every hashed field.
        int result = version;
        result = 31 * result + indexId.hashCode();
        result = 31 * result + comparator.hashCode();
        result = 31 * result + (pathCaseSensitive ? 1 : 0);
        // Objects.hashCode gives 0 for a null path, which the constructor allows.
        result = 31 * result + Objects.hashCode(indexPath);
        // Folds the 64-bit date into 32 bits by XOR of its halves; for 2^32 + 5 this gives (2^32 +
        // 5) XOR 1 = 2^32 + 4, which casts to 4.
        result = 31 * result + (int)(backupDateInSeconds ^ (backupDateInSeconds >>> 32));
        result = 31 * result + operatingSystem.hashCode();
        result = 31 * result + backupSet.hashCode();
        result = 31 * result + Objects.hashCode(backupSets);
        result = 31 * result + Objects.hashCode(dataFormats);
        result = 31 * result + Objects.hashCode(extraMapKeys);
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Puts each field on its own line.
        return "IndexHeader{" +
                "\nversion=" + version +
                "\n, indexId=" + indexId +
                "\n, accountId=" + accountId +
                "\n, comparator='" + comparator + '\'' +
                "\n, pathCaseSensitive=" + pathCaseSensitive +
                "\n, indexPath=" + indexPath +
                "\n, backupDateInSeconds=" + backupDateInSeconds +
                "\n, operatingSystem='" + operatingSystem + '\'' +
                "\n, backupSet=" + backupSet +
                "\n, backupSets=" + backupSets +
                "\n, dataFormats=" + dataFormats +
                "\n, extraMapKeys=" + extraMapKeys +
                "\n, extra=" + extra +
                "\n}";
    }
}
