/*
 * Base type for the results of tasks that finished successfully, holding the start time, duration
 * and issue count that every result kind shares. Jackson reads and writes the concrete subclass
 * through a type-name property, using the name-to-class table in the annotation, so the JSON for a
 * result says which subclass to build. Callers can handle a result without casting by passing a
 * TaskSuccessResultVisitor to accept; a subclass forwards the call to its own visit overload, as
 * UpdateCheckSuccess does. Equality and hashing cover only the three shared counters plus the
 * exact runtime class.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The result of a task which completed successfully. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "backupDates", value = GetBackupDatesSuccess.class),
               @JsonSubTypes.Type(name = "restoreCheck", value = RestoreCheckResult.class),
               @JsonSubTypes.Type(name = "generic", value = GenericServiceTaskSuccess.class),
               @JsonSubTypes.Type(name = "retrieveSettings", value = RetrieveSettingsSuccess.class),
               @JsonSubTypes.Type(name = "backup", value = BackupSuccess.class),
               @JsonSubTypes.Type(name = "changeEncryptionKey", value = ChangeEncryptionKeySuccess.class),
               @JsonSubTypes.Type(name = "size", value = SizeCalcSuccess.class),
               @JsonSubTypes.Type(name = "createAccount", value = CreateAccountSuccess.class),
               @JsonSubTypes.Type(name = "reconnectAccount", value = ReconnectAccountSuccess.class),
               @JsonSubTypes.Type(name = "changeAccountPassword", value = ChangeAccountPasswordSuccess.class),
               @JsonSubTypes.Type(name = "restore", value = RestoreSuccess.class),
               @JsonSubTypes.Type(name = "rollup", value = RollupSuccess.class),
               @JsonSubTypes.Type(name = "restoreSourcePreparation", value = RestoreSourcePreparationSuccess.class),
               @JsonSubTypes.Type(name = "logSummary", value = SummarySuccess.class),
               @JsonSubTypes.Type(name = "analysis", value = ScanAnalysisSuccess.class),
               @JsonSubTypes.Type(name = "logDeletion", value = LogDeletionSuccess.class),
               @JsonSubTypes.Type(name = "moveLocations", value = MoveLocationsSuccess.class),
               @JsonSubTypes.Type(name = "archiving", value = ArchivingSuccess.class),
               @JsonSubTypes.Type(name = "passwordVerification", value = AccountPasswordSuccess.class),
               @JsonSubTypes.Type(name = "cleanup", value = CleanupSuccess.class),
               @JsonSubTypes.Type(name = "contingencyPlan", value = ContingencyPlanSuccess.class),
               @JsonSubTypes.Type(name = "updateCheck", value = UpdateCheckSuccess.class),
               @JsonSubTypes.Type(name = "restart", value = RestartSuccess.class),
               @JsonSubTypes.Type(name = "selectionReport", value = SelectionReportTaskSuccess.class)})
public abstract class TaskSuccessResult {

  // The three counters are annotated as required JSON properties. As primitives they hold 0 until
  // set, and UpdateCheckSuccess, for one, builds an instance without touching them, so they stay 0
  // until the setters run.
  @JsonProperty(required = true)
  private long started;
  @JsonProperty(required = true)
  private long duration;
  @JsonProperty(required = true)
  private long issueCount;

  /** @return The timestamp (milliseconds since epoch) of when this task was started */
  public long getStarted() {
    return started;
  }

  /** The timestamp (milliseconds since epoch) of when this task was started */
  public void setStarted(final long started) {
    this.started = started;
  }

  /** @return Task duration in milliseconds */
  public long getDuration() {
    return duration;
  }

  /** Task duration in milliseconds */
  public void setDuration(final long duration) {
    this.duration = duration;
  }

  /** @return The number of issues that occurred whilst the task was running. */
  public long getIssueCount() {
    return issueCount;
  }

  /** Set the number of issues that occurred whilst the task was running. */
  public void setIssueCount(final long issueCount) {
    this.issueCount = issueCount;
  }

  /** Implementors of this method can be executed by {@link TaskSuccessResultVisitor}. */
  public abstract void accept(TaskSuccessResultVisitor visitor);

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Compares exact runtime classes, so two different result subclasses with equal counters never
    // match. A subclass with extra fields still matches on the counters alone unless it overrides
    // equals.
    if (o == null || getClass() != o.getClass()) return false;

    final TaskSuccessResult that = (TaskSuccessResult) o;

    // Only the three long counters are compared; fields declared in subclasses play no part here.
    if (getStarted() != that.getStarted()) return false;
    if (getDuration() != that.getDuration()) return false;
    return getIssueCount() == that.getIssueCount();
  }

  @Override
  public int hashCode() {
    // Folds each 64-bit value into 32 bits by XORing its high half into its low half, then chains
    // the values with the multiplier 31. For started=1, duration=0 and issueCount=0 the steps give
    // 1, then 31, then 961.
    int result = (int) (getStarted() ^ (getStarted() >>> 32));
    result = 31 * result + (int) (getDuration() ^ (getDuration() >>> 32));
    result = 31 * result + (int) (getIssueCount() ^ (getIssueCount() >>> 32));
    return result;
  }
}
