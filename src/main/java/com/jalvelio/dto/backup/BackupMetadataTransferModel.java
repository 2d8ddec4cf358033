/*
 * Holds backup metadata as an immutable value that Jackson builds through the annotated
 * constructor, and that code can also assemble or copy with the nested Builder. Both JSON input
 * and Builder.build() go through that constructor, so its two normalizations apply to every
 * instance: an empty base date becomes null, and a version below 1 becomes 1. The base date is
 * exposed as an Optional, and equality, hashing and toString cover all five fields.
 */
package com.jalvelio.dto.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Optional;

public class BackupMetadataTransferModel {

  public static final String BACKUP_METADATA_FILENAME = "metadata.json";

  private final BackupMode backupMode;
  private final String baseBackupDate;
  private final long globalThreshold;
  private final int version;
  private final boolean stale;

  /**
   * backupMode is marked required, so Jackson rejects input without it; the other properties may
   * be absent, in which case Jackson's defaults leave the primitives at 0 or false and the date
   * null.
   */
  @JsonCreator
  public BackupMetadataTransferModel(
      @JsonProperty(value = "backupMode", required = true) BackupMode backupMode,
      @JsonProperty(value = "baseBackupDate") String baseBackupDate,
      @JsonProperty(value = "globalThreshold") long globalThreshold,
      @JsonProperty(value = "version") int version,
      @JsonProperty(value = "stale") boolean stale) {
    this.backupMode = backupMode;
    this.baseBackupDate = Strings.emptyToNull(baseBackupDate);
    this.globalThreshold = globalThreshold;
    // Clamps the version to at least 1: a missing version (0) and -3 both store 1, while 2 stays
    // 2.
    this.version = version < 1 ? 1 : version;
    this.stale = stale;
  }

  public BackupMode getBackupMode() {
    return backupMode;
  }

  /**
   * An empty date and a null date both give Optional.empty(), because the constructor stored null
   * for either.
   */
  public Optional<String> getBaseBackupDate() {
    return Optional.ofNullable(baseBackupDate);
  }

  public int getVersion() {
    return version;
  }

  public long getGlobalThreshold() {
    return globalThreshold;
  }

  public boolean isStale() {
    return stale;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof rather than getClass(), so an instance of a subclass can compare equal.
    if (!(o instanceof BackupMetadataTransferModel)) {
      return false;
    }
    BackupMetadataTransferModel that = (BackupMetadataTransferModel) o;
    return globalThreshold == that.globalThreshold
        && version == that.version
        && stale == that.stale
        && backupMode == that.backupMode
        && Objects.equals(baseBackupDate, that.baseBackupDate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(backupMode, baseBackupDate, globalThreshold, version, stale);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("backupMode", backupMode)
        .add("baseBackupDate", baseBackupDate)
        .add("globalThreshold", globalThreshold)
        .add("version", version)
        .add("stale", stale)
        .toString();
  }

  /**
   * Builder fields start at null, 0 and false, so build() with no setters called gives a null
   * backupMode and, after the constructor's clamp, version 1.
   */
  public static class Builder {

    private BackupMode backupMode;
    private String baseBackupDate;
    private long globalThreshold;
    private int version;
    private boolean stale;

    public Builder() {
    }

    public Builder(BackupMetadataTransferModel model) {
      this.backupMode = model.getBackupMode();
      // Unwraps the Optional back to null, so build() reproduces the copied model's date
      // unchanged.
      this.baseBackupDate = model.getBaseBackupDate().orElse(null);
      this.globalThreshold = model.getGlobalThreshold();
      this.version = model.getVersion();
      this.stale = model.isStale();
    }

    public Builder backupMode(BackupMode backupMode) {
      this.backupMode = backupMode;
      return this;
    }

    public Builder baseBackupDate(String baseBackupDate) {
      this.baseBackupDate = Strings.emptyToNull(baseBackupDate);
      return this;
    }

    public Builder globalThreshold(long globalThreshold) {
      this.globalThreshold = globalThreshold;
      return this;
    }

    /**
     * The value is not clamped here; build() applies the minimum of 1 when it calls the
     * constructor.
     */
    public Builder version(int version) {
      this.version = version;
      return this;
    }

    public Builder stale(boolean stale) {
      this.stale = stale;
      return this;
    }

    public BackupMetadataTransferModel build() {
      return new BackupMetadataTransferModel(
          backupMode, baseBackupDate, globalThreshold, version, stale);
    }
  }
}
