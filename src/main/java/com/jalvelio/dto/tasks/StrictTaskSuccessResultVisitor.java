/*
 * A base visitor that rejects each result type listed here by throwing IllegalStateException from
 * its visit overload. A subclass overrides just the overloads for the results it expects, so any
 * other result handed to it fails at once. The class is abstract even though it implements each
 * overload shown, so it is used only through such subclasses.
 */
package com.jalvelio.dto.tasks;

public abstract class StrictTaskSuccessResultVisitor implements TaskSuccessResultVisitor {
	
	/**
	 * Each message names the rejected type, so the stack trace shows which result reached a
	 * visitor that did not expect it. To accept a type, override its overload; leaving it in place
	 * keeps the rejection.
	 */
	@Override
	public void visit(GetBackupDatesSuccess subject) {
		throw new IllegalStateException("GetBackupDatesSuccess result not allowed");
	}
	
	@Override
	public void visit(RestoreCheckResult subject) {
		throw new IllegalStateException("RestoreCheckResult result not allowed");
	}
	
	@Override
	public void visit(GenericServiceTaskSuccess subject) {
		throw new IllegalStateException("GenericServiceTaskSuccess result not allowed");
	}
	
	@Override
	public void visit(RetrieveSettingsSuccess subject) {
		throw new IllegalStateException("RetrieveSettingsSuccess result not allowed");
	}
	
	@Override
	public void visit(BackupSuccess subject) {
		throw new IllegalStateException("BackupSuccess result not allowed");
	}
	
	@Override
	public void visit(ChangeEncryptionKeySuccess subject) {
		throw new IllegalStateException("ChangeEncryptionKeySuccess result not allowed");
	}
	
	/**
	 * A subclass meant to consume size-calculation results, for example, overrides this overload
	 * and keeps the throwing versions of the rest.
	 */
	@Override
	public void visit(SizeCalcSuccess subject) {
		throw new IllegalStateException("SizeCalcSuccess result not allowed");
	}
	
	@Override
	public void visit(CreateAccountSuccess subject) {
		throw new IllegalStateException("CreateAccountSuccess result not allowed");
	}
	
	@Override
	public void visit(ReconnectAccountSuccess subject) {
		throw new IllegalStateException("ReconnectAccountSuccess result not allowed");
	}
	
	@Override
	public void visit(ChangeAccountPasswordSuccess subject) {
		throw new IllegalStateException("ChangeAccountPasswordSuccess result not allowed");
	}
	
	@Override
	public void visit(RestoreSuccess subject) {
		throw new IllegalStateException("RestoreSuccess result not allowed");
	}
	
	@Override
	public void visit(RollupSuccess subject) {
		throw new IllegalStateException("RollupSuccess result not allowed");
	}
	
	@Override
	public void visit(RestoreSourcePreparationSuccess subject) {
		throw new IllegalStateException("RestoreSourcePreparationSuccess result not allowed");
	}
	
	@Override
	public void visit(SummarySuccess subject) {
		throw new IllegalStateException("SummarySuccess result not allowed");
	}
	
	@Override
	public void visit(ScanAnalysisSuccess subject) {
		throw new IllegalStateException("ScanAnalysisSuccess result not allowed");
	}
	
	@Override
	public void visit(LogDeletionSuccess subject) {
		throw new IllegalStateException("LogDeletionSuccess result not allowed");
	}
	
	@Override
	public void visit(ArchivingSuccess subject) {
		throw new IllegalStateException("ArchivingSuccess result not allowed");
	}
	
	@Override
	public void visit(AccountPasswordSuccess subject) {
		throw new IllegalStateException("AccountPasswordSuccess result not allowed");
	}
	
	@Override
	public void visit(CleanupSuccess subject) {
		throw new IllegalStateException("CleanupSuccess result not allowed");
	}
	
	@Override
	public void visit(ContingencyPlanSuccess subject) {
		throw new IllegalStateException("ContingencyPlanSuccess result not allowed");
	}
	
	@Override
	public void visit(UpdateCheckSuccess subject) {
		throw new IllegalStateException("UpdateCheckSuccess result not allowed");
	}
	
	@Override
	public void visit(RestartSuccess subject) {
		throw new IllegalStateException("RestartSuccess result not allowed");
	}
	
	/**
	 * Unlike the other overloads, this one throws with no message, so only the exception type and
	 * stack identify the rejected result.
	 */
	@Override
	public void visit(SelectionReportTaskSuccess subject) {
		throw new IllegalStateException();
	}
}
