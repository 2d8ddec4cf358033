/*
 * Carries the option flags for an archiving task: nine final booleans fixed at construction and
 * one mutable override flag. The no-arg constructor fills the nine from the DEFAULT_ string
 * constants, while Jackson uses the annotated constructor and takes each flag from the JSON body.
 * isRehydrateAll derives a combined mode from two of the flags instead of storing it. equals and
 * hashCode cover only the nine constructor flags, so the override flag never affects comparison.
 */
package com.jalvelio.dto.stubs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ArchivingTaskOptionsModel {

  /**
   * The defaults are kept as strings and turned into booleans with Boolean.valueOf, which gives
   * true only for "true" in any letter case; any other text becomes false.
   */
  public static final String DEFAULT_DRY_RUN = "false";
  public static final String DEFAULT_IDENTIFY_NEW_STUBS = "true";
  public static final String DEFAULT_CREATE_NEW_STUBS = "true";
  public static final String DEFAULT_REHYDRATE_EXISTING_STUBS = "false";
  public static final String DEFAULT_REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP = "true";
  public static final String DEFAULT_REHYDRATE_EXISTING_STUBS_NOT_IN_SELECTION = "true";
  public static final String DEFAULT_REHYDRATE_MODIFIED_STUBS = "true";
  public static final String DEFAULT_REHYDRATE_MISMATCH_STUBS = "true";
  public static final String DEFAULT_REHYDRATION_CONFIRMATION_ENABLED = "true";


  private final boolean dryRun;
  private final boolean identifyNewStubs;
  private final boolean createNewStubs;
  private final boolean rehydrateExistingStubs;
  private final boolean rehydrateExistingStubsNotFoundInBackup;
  private final boolean rehydrateExistingStubsNotInSelection;
  private final boolean rehydrateModifiedStubs;
  private final boolean rehydrateMismatchStubs;
  private final boolean rehydrationConfirmationEnabled;

  /**
   * Not part of the constructor, equals or hashCode. It starts false and changes only through its
   * setter, so two instances that differ only here compare equal.
   */
  private boolean overrideRehydrateUnselected = false;

  /**
   * Builds the default option set: dry run off, identifying and creating new stubs on, rehydrating
   * existing stubs off, and the remaining rehydration and confirmation flags on.
   */
  public ArchivingTaskOptionsModel() {
    this(
        Boolean.valueOf(DEFAULT_DRY_RUN),
        Boolean.valueOf(DEFAULT_IDENTIFY_NEW_STUBS),
        Boolean.valueOf(DEFAULT_CREATE_NEW_STUBS),
        Boolean.valueOf(DEFAULT_REHYDRATE_EXISTING_STUBS),
        Boolean.valueOf(DEFAULT_REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP),
        Boolean.valueOf(DEFAULT_REHYDRATE_EXISTING_STUBS_NOT_IN_SELECTION),
        Boolean.valueOf(DEFAULT_REHYDRATE_MODIFIED_STUBS),
        Boolean.valueOf(DEFAULT_REHYDRATE_MISMATCH_STUBS),
        Boolean.valueOf(DEFAULT_REHYDRATION_CONFIRMATION_ENABLED)
    );
  }

  /**
   * Each argument binds to the JSON key of the same name. This constructor does not read the
   * DEFAULT_ constants, so a key missing from the JSON does not take the default listed above.
   */
  @JsonCreator
  public ArchivingTaskOptionsModel(@JsonProperty("dryRun") boolean dryRun,
      @JsonProperty("identifyNewStubs") boolean identifyNewStubs,
      @JsonProperty("createNewStubs") boolean createNewStubs,
      @JsonProperty("rehydrateExistingStubs") boolean rehydrateExistingStubs,
      @JsonProperty("rehydrateExistingStubsNotFoundInBackup") boolean rehydrateExistingStubsNotFoundInBackup,
      @JsonProperty("rehydrateExistingStubsNotInSelection") boolean rehydrateExistingStubsNotInSelection,
      @JsonProperty("rehydrateModifiedStubs") boolean rehydrateModifiedStubs,
      @JsonProperty("rehydrateMismatchStubs") boolean rehydrateMismatchStubs,
      @JsonProperty("rehydrationConfirmationEnabled") boolean rehydrationConfirmationEnabled
  ) {
    this.dryRun = dryRun;
    this.identifyNewStubs = identifyNewStubs;
    this.createNewStubs = createNewStubs;
    this.rehydrateExistingStubs = rehydrateExistingStubs;
    this.rehydrateExistingStubsNotFoundInBackup = rehydrateExistingStubsNotFoundInBackup;
    this.rehydrateExistingStubsNotInSelection = rehydrateExistingStubsNotInSelection;
    this.rehydrateModifiedStubs = rehydrateModifiedStubs;
    this.rehydrateMismatchStubs = rehydrateMismatchStubs;
    this.rehydrationConfirmationEnabled = rehydrationConfirmationEnabled;
  }

  public boolean isDryRun() {
    return dryRun;
  }

  public boolean isIdentifyNewStubs() {
    return identifyNewStubs;
  }

  public boolean isCreateNewStubs() {
    return createNewStubs;
  }

  public boolean isRehydrateExistingStubs() {
    return rehydrateExistingStubs;
  }

  public boolean isRehydrateExistingStubsNotFoundInBackup() {
    return rehydrateExistingStubsNotFoundInBackup;
  }

  public boolean isRehydrateExistingStubsNotInSelection() {
    return rehydrateExistingStubsNotInSelection;
  }

  public boolean isRehydrateModifiedStubs() {
    return rehydrateModifiedStubs;
  }

  public boolean isRehydrateMismatchStubs() {
    return rehydrateMismatchStubs;
  }

  public boolean isRehydrationConfirmationEnabled() {
    return rehydrationConfirmationEnabled;
  }

  /**
   * True only when new-stub identification is off and rehydration of existing stubs is on. With
   * the defaults (identify true, rehydrate false) it is false; with identifyNewStubs false and
   * rehydrateExistingStubs true it is true.
   */
  public boolean isRehydrateAll() {
    return !identifyNewStubs && rehydrateExistingStubs;
  }

  public boolean isOverrideRehydrateUnselected() {
    return overrideRehydrateUnselected;
  }

  public void setOverrideRehydrateUnselected(boolean overrideRehydrateUnselected) {
    this.overrideRehydrateUnselected = overrideRehydrateUnselected;
  }

  /**
   * Compares the nine constructor flags in turn and returns false at the first difference;
   * overrideRehydrateUnselected is left out.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ArchivingTaskOptionsModel that = (ArchivingTaskOptionsModel) o;

    if (dryRun != that.dryRun) return false;
    if (identifyNewStubs != that.identifyNewStubs) return false;
    if (createNewStubs != that.createNewStubs) return false;
    if (rehydrateExistingStubs != that.rehydrateExistingStubs) return false;
    if (rehydrateExistingStubsNotFoundInBackup != that.rehydrateExistingStubsNotFoundInBackup)
      return false;
    if (rehydrateExistingStubsNotInSelection != that.rehydrateExistingStubsNotInSelection)
      return false;
    if (rehydrateModifiedStubs != that.rehydrateModifiedStubs) return false;
    if (rehydrateMismatchStubs != that.rehydrateMismatchStubs) return false;
    return rehydrationConfirmationEnabled == that.rehydrationConfirmationEnabled;

  }

  /**
   * Folds the same nine flags, as 1 or 0, in the same order as equals, using the 31 multiplier.
   * With the defaults, the first three flags give 0, then 1, then 32. Later steps overflow int and
   * wrap around, which hashing tolerates.
   */
  @Override
  public int hashCode() {
    int result = (dryRun ? 1 : 0);
    result = 31 * result + (identifyNewStubs ? 1 : 0);
    result = 31 * result + (createNewStubs ? 1 : 0);
    result = 31 * result + (rehydrateExistingStubs ? 1 : 0);
    result = 31 * result + (rehydrateExistingStubsNotFoundInBackup ? 1 : 0);
    result = 31 * result + (rehydrateExistingStubsNotInSelection ? 1 : 0);
    result = 31 * result + (rehydrateModifiedStubs ? 1 : 0);
    result = 31 * result + (rehydrateMismatchStubs ? 1 : 0);
    result = 31 * result + (rehydrationConfirmationEnabled ? 1 : 0);
    return result;
  }
}
