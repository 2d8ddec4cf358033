/*
 * Holds one mount's archiving statistics as read from or written to JSON: a path as a string
 * array, and a map from stat names to long values. The constructor puts an empty map in place of a
 * null or missing stats map, so the getters read the map without null checks. Each named getter
 * reads one fixed key and returns 0 when that key is absent.
 */
package com.jalvelio.dto.stubs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class ArchivingMountStats {
  /**
   * Stored as the caller's array without a copy, which is what the suppressed EI_EXPOSE_REP2
   * warning refers to, so later changes to that array show through.
   */
  @JsonProperty("path")
  private final String[] path;
  /**
   * Never null after construction.
   */
  @JsonProperty("stats")
  private final Map<String, Long> stats;

  /**
   * Jackson builds instances here. Path is marked required, and a missing stats key becomes an
   * empty immutable map.
   */
  @JsonCreator
  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public ArchivingMountStats(
      @JsonProperty(value = "path", required = true) String[] path,
      @JsonProperty("stats") Map<String, Long> stats) {
    this.path = path;
    this.stats = Optional.ofNullable(stats).orElseGet(Collections::emptyMap);
  }

  @SuppressFBWarnings("EI_EXPOSE_REP")
  public String[] getPath() {
    return path;
  }

  public Map<String, Long> getStats() {
    return stats;
  }

  @JsonIgnore
  public long getErrorCount() {
    // Example: with stats {"errorCount": 3}, this returns 3 and getWarningCount returns 0.
    return stats.getOrDefault("errorCount", 0L);
  }

  @JsonIgnore
  public long getWarningCount() {
    return stats.getOrDefault("warningCount", 0L);
  }

  @JsonIgnore
  public long getScannedCount() {
    return stats.getOrDefault("scannedCount", 0L);
  }

  @JsonIgnore
  public long getNewStubCount() {
    return stats.getOrDefault("newStubCount", 0L);
  }

  @JsonIgnore
  public long getNewStubTotal() {
    return stats.getOrDefault("newStubTotal", 0L);
  }

  @JsonIgnore
  public long getReclaimStubCount() {
    return stats.getOrDefault("reclaimStubCount", 0L);
  }

  @JsonIgnore
  public long getReclaimStubTotal() {
    return stats.getOrDefault("reclaimStubTotal", 0L);
  }

  @JsonIgnore
  public long getStubbingSuccessCount() {
    return stats.getOrDefault("stubbingSuccessCount", 0L);
  }

  @JsonIgnore
  public long getStubbingSuccessTotal() {
    return stats.getOrDefault("stubbingSuccessTotal", 0L);
  }

  @JsonIgnore
  public long getStubbingFailureCount() {
    return stats.getOrDefault("stubbingFailureCount", 0L);
  }

  @JsonIgnore
  public long getRehydrateStubCount() {
    return stats.getOrDefault("rehydrateStubCount", 0L);
  }

  @JsonIgnore
  public long getRehydrateStubTotal() {
    return stats.getOrDefault("rehydrateStubTotal", 0L);
  }

  @JsonIgnore
  public long getRehydrationSuccessCount() {
    return stats.getOrDefault("rehydrationSuccessCount", 0L);
  }

  @JsonIgnore
  public long getRehydrationSuccessTotal() {
    return stats.getOrDefault("rehydrationSuccessTotal", 0L);
  }

  @JsonIgnore
  public long getRehydrationFailureCount() {
    return stats.getOrDefault("rehydrationFailureCount", 0L);
  }

  @JsonIgnore
  public long getRehydrationReadTotal() {
    return stats.getOrDefault("rehydrationReadTotal", 0L);
  }

  @JsonIgnore
  public long getRehydrationUnreadTotal() {
    return stats.getOrDefault("rehydrationUnreadTotal", 0L);
  }

  @JsonIgnore
  public long getToStubCount() {
    return stats.getOrDefault("toStubCount", 0L);
  }

  @JsonIgnore
  public long getToStubTotal() {
    return stats.getOrDefault("toStubTotal", 0L);
  }

  @JsonIgnore
  public long getToRehydrateCount() {
    return stats.getOrDefault("toRehydrateCount", 0L);
  }

  @JsonIgnore
  public long getToRehydrateTotal() {
    return stats.getOrDefault("toRehydrateTotal", 0L);
  }

  @JsonIgnore
  public long getEstimatedSavingTotal() {
    return stats.getOrDefault("estimatedSavingTotal", 0L);
  }

  /**
   * Compares path by content through Arrays.equals. Because of the constructor's substitution, a
   * null stats argument and an empty map give equal objects.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ArchivingMountStats that = (ArchivingMountStats) o;

    if (!Arrays.equals(path, that.path)) return false;
    return stats.equals(that.stats);
  }

  /**
   * Mixes the array's content hash with the map's hash, so it agrees with equals.
   */
  @Override
  public int hashCode() {
    int result = Arrays.hashCode(path);
    result = 31 * result + stats.hashCode();
    return result;
  }

}
