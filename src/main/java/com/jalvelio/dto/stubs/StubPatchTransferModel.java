/*
 * Holds the settings for a stub patch transfer, bound from JSON through the annotated constructor.
 * They are an on/off flag, an optional lag duration, and two folder lists, each with its own
 * enabling flag. The constructor puts an empty list in place of a null inclusion or exclusion
 * list, so the getters, equals and hashCode never meet a null list. Class-level rules tie each
 * enabling flag to its list, and both list fields carry the project's own element constraints.
 */
package com.jalvelio.dto.stubs;

import com.jalvelio.validation.constraints.AbsolutePath;
import com.jalvelio.validation.constraints.NotNullAndNotEmptyIfValueSet;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * When folderInclusionsEnabled or folderExclusionsEnabled has the value "true", the named
 * dependent list is required to be set and non-empty. The message tells the user to add a folder
 * or untick the checkbox.
 */
@NotNullAndNotEmptyIfValueSet.List({
    @NotNullAndNotEmptyIfValueSet(fieldName = "folderInclusionsEnabled", fieldValue = "true", dependFieldName = "folderInclusions", message = "You have not specified any folders. Click Add to select a folder to be included, or untick the checkbox."),
    @NotNullAndNotEmptyIfValueSet(fieldName = "folderExclusionsEnabled", fieldValue = "true", dependFieldName = "folderExclusions", message = "You have not specified any folders. Click Add to select a folder to be excluded, or untick the checkbox."),

})

public class StubPatchTransferModel {
  private final boolean enabled;
  // Optional.empty() means no lag duration was given.
  private final Optional<Duration> lagDuration;
  private final boolean folderInclusionsEnabled;
  @ValueNotEmpty
  @AbsolutePath
  private final List<String> folderInclusions;
  private final boolean folderExclusionsEnabled;
  @ValueNotEmpty
  @AbsolutePath
  private final List<String> folderExclusions;

  @JsonCreator
  public StubPatchTransferModel(
      @JsonProperty("enabled") boolean enabled,
      @JsonProperty("lagDuration") Optional<Duration> lagDuration,
      @JsonProperty("folderInclusionsEnabled") boolean folderInclusionsEnabled,
      @JsonProperty("folderInclusions") List<String> folderInclusions,
      @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
      @JsonProperty("folderExclusions") List<String> folderExclusions
  ) {
    this.enabled = enabled;
    this.lagDuration = lagDuration;
    this.folderInclusionsEnabled = folderInclusionsEnabled;
    // An absent list and an explicit empty list both become an empty immutable list, so the two
    // forms give equal objects.
    this.folderInclusions = Optional.ofNullable(folderInclusions).orElseGet(Collections::emptyList);
    this.folderExclusionsEnabled = folderExclusionsEnabled;
    this.folderExclusions = Optional.ofNullable(folderExclusions).orElseGet(Collections::emptyList);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Optional<Duration> getLagDuration() {
    return lagDuration;
  }

  public boolean isFolderInclusionsEnabled() {
    return folderInclusionsEnabled;
  }

  public List<String> getFolderInclusions() {
    return folderInclusions;
  }

  public boolean isFolderExclusionsEnabled() {
    return folderExclusionsEnabled;
  }

  public List<String> getFolderExclusions() {
    return folderExclusions;
  }

  // Compares the three flags first, then the lag duration and both lists. List comparison depends
  // on order, so inclusions ["/a", "/b"] and ["/b", "/a"] give unequal objects.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StubPatchTransferModel that = (StubPatchTransferModel) o;

    if (enabled != that.enabled) return false;
    if (folderInclusionsEnabled != that.folderInclusionsEnabled) return false;
    if (folderExclusionsEnabled != that.folderExclusionsEnabled) return false;
    if (!lagDuration.equals(that.lagDuration)) return false;
    if (!folderInclusions.equals(that.folderInclusions)) return false;
    return folderExclusions.equals(that.folderExclusions);

  }

  // Combines the same six values as equals in field order with the 31 multiplier, counting each
  // flag as 1 or 0.
  @Override
  public int hashCode() {
    int result = (enabled ? 1 : 0);
    result = 31 * result + lagDuration.hashCode();
    result = 31 * result + (folderInclusionsEnabled ? 1 : 0);
    result = 31 * result + folderInclusions.hashCode();
    result = 31 * result + (folderExclusionsEnabled ? 1 : 0);
    result = 31 * result + folderExclusions.hashCode();
    return result;
  }
}
