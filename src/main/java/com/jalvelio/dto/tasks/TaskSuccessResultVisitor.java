/*
 * Gives one visit overload per success-result subtype. TaskSuccessResult.accept calls the overload
 * that matches the result's own class, so an implementation can handle each result kind in a
 * separate method without casts. None of the overloads has a default, so adding an overload here
 * forces every implementing visitor to be updated before it compiles.
 */
package com.jalvelio.dto.tasks;

/** Used to visit derivatives of {@link TaskSuccessResult}. */
public interface TaskSuccessResultVisitor {

  void visit(GetBackupDatesSuccess result);

  void visit(RestoreCheckResult result);

  void visit(GenericServiceTaskSuccess result);

  void visit(RetrieveSettingsSuccess result);

  void visit(BackupSuccess result);

  void visit(ChangeEncryptionKeySuccess result);

  void visit(SizeCalcSuccess result);

  void visit(CreateAccountSuccess result);

  void visit(ReconnectAccountSuccess result);

  void visit(ChangeAccountPasswordSuccess result);

  void visit(RestoreSuccess result);

  void visit(RollupSuccess result);

  void visit(RestoreSourcePreparationSuccess result);

  void visit(SummarySuccess result);

  void visit(ScanAnalysisSuccess result);

  void visit(LogDeletionSuccess result);

  void visit(ArchivingSuccess archivingSuccess);

  void visit(AccountPasswordSuccess result);

  void visit(CleanupSuccess result);

  void visit(ContingencyPlanSuccess contingencyPlanSuccess);

  void visit(UpdateCheckSuccess result);

  void visit(RestartSuccess result);

  void visit(SelectionReportTaskSuccess result);
}
