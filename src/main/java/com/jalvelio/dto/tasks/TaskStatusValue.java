package com.jalvelio.dto.tasks;

import com.jalvelio.common.StatusLevel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Contains progress information about a task. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "restore", value = RestoreProgress.class),
               @JsonSubTypes.Type(name = "size", value = SizeCalcProgress.class),
               @JsonSubTypes.Type(name = "generic", value = TaskStatusGenericProgress.class),
               @JsonSubTypes.Type(name = "compound", value = TaskStatusCompoundProgress.class),
               @JsonSubTypes.Type(name = "backup", value = BackupProgress.class),
               @JsonSubTypes.Type(name = "rollup", value = RollupProgress.class),
               @JsonSubTypes.Type(name = "restoreSourcePreparation", value = RestoreSourcePreparationProgress.class),
               @JsonSubTypes.Type(name = "logSummary", value = SummaryProgress.class),
               @JsonSubTypes.Type(name = "analysis", value = ScanAnalysisProgress.class),
               @JsonSubTypes.Type(name = "logDeletion", value = LogDeletionProgress.class),
               @JsonSubTypes.Type(name = "archiving", value = ArchivingProgress.class),
               @JsonSubTypes.Type(name = "moveLocations", value = MoveLocationsProgress.class),
               @JsonSubTypes.Type(name = "cleanup", value = CleanupProgress.class),
               @JsonSubTypes.Type(name = "contingencyPlan", value = ContingencyPlanProgress.class),
               @JsonSubTypes.Type(name = "updateCheck", value = UpdateCheckProgress.class),
               @JsonSubTypes.Type(name = "restart", value = RestartProgress.class),
               @JsonSubTypes.Type(name = "selectionReport", value = SelectionReportProgress.class)})
public abstract class TaskStatusValue {

  // Jackson fails deserialization when this property is absent, even though a default value is set
  // here.
  @JsonProperty(required = true)
  private long        started;
  @JsonProperty(required = true)
  private long        elapsed;
  @JsonProperty(required = true)
  private long        issueCount;
  @JsonProperty(required = true)
  private String      statusString = "";
  // Defaults to INFO, so a value built in code without a level still serializes a non-null level.
  @JsonProperty(required = true)
  private StatusLevel statusLevel  = StatusLevel.INFO;

  /** @return The timestamp (milliseconds since epoch) of when this task was started */
  public long getStarted() {
    return started;
  }

  /** (Re-)Set the start timestamp for this task (milliseconds since epoch). */
  public void setStarted(final long started) {
    this.started = started;
  }

  /** @return The time in ms that this task has elapsed so far. */
  public long getElapsed() {
    return elapsed;
  }

  /** Set the time in ms that this task has elapsed so far. */
  public void setElapsed(final long elapsed) {
    this.elapsed = elapsed;
  }

  /** @return The number of issues reported so far */
  public long getIssueCount() {
    return issueCount;
  }

  /** Set The number of issues reported so far */
  public void setIssueCount(final long issueCount) {
    this.issueCount = issueCount;
  }

  /** @return a string that describes the status of this task, may be empty. */
  public String getStatusString() {
    return statusString;
  }

  /** Set the status string. */
  public void setStatusString(final String statusString) {
    this.statusString = statusString;
  }

  /** @return a status level */
  public StatusLevel getStatusLevel() {
    return statusLevel;
  }

  /** Set the status level. */
  public void setStatusLevel(final StatusLevel statusLevel) {
    this.statusLevel = statusLevel;
  }

  /** Dispatches this value to the matching method of a {@link TaskStatusValueVisitor}. */
  public abstract void accept(TaskStatusValueVisitor visitor);

  // Equality needs the same concrete subclass and compares started, elapsed, issueCount and
  // statusString; statusLevel is left out, so two values that differ only in level are equal.
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final TaskStatusValue that = (TaskStatusValue) o;

    if (getStarted() != that.getStarted()) {
      return false;
    }
    if (getElapsed() != that.getElapsed()) {
      return false;
    }
    if (getIssueCount() != that.getIssueCount()) {
      return false;
    }

    // Null-tolerant even though the field starts as "", because setStatusString accepts null.
    final String statusString = getStatusString();
    return statusString == null ?
           that.getStatusString() == null :
           statusString.equals(that.getStatusString());
  }

  @Override
  public int hashCode() {
    // Folds each long into an int by XOR of its high and low halves, the same way Long.hashCode
    // does, so that both halves count.
    int result = (int) (getStarted() ^ (getStarted() >>> 32));
    result = 31 * result + (int) (getElapsed() ^ (getElapsed() >>> 32));
    result = 31 * result + (int) (getIssueCount() ^ (getIssueCount() >>> 32));
    // Uses exactly the fields equals compares, which keeps equal values hashing alike.
    result = 31 * result + (getStatusString() == null ? 0 : getStatusString().hashCode());
    return result;
  }
}
