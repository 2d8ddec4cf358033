/*
 * Declares one visit overload per progress subtype, so TaskStatusValue.accept can hand a value to
 * type-specific handling through overload resolution rather than instanceof checks. These methods
 * have no defaults, so every implementing visitor must supply all of them.
 */
package com.jalvelio.dto.tasks;

public interface TaskStatusValueVisitor {

  void visit(RestoreProgress progress);

  void visit(SizeCalcProgress progress);

  void visit(TaskStatusGenericProgress progress);

  void visit(TaskStatusCompoundProgress progress);

  void visit(BackupProgress progress);

  void visit(RollupProgress progress);

  void visit(RestoreSourcePreparationProgress progress);

  void visit(SummaryProgress progress);

  void visit(ScanAnalysisProgress scanAnalysisProgress);

  void visit(LogDeletionProgress logDeletionProgress);

  void visit(ArchivingProgress archivingProgress);

  void visit(CleanupProgress cleanupProgress);

  void visit(ContingencyPlanProgress progress);

  void visit(UpdateCheckProgress progress);

  void visit(RestartProgress progress);

  void visit(SelectionReportProgress progress);
}
