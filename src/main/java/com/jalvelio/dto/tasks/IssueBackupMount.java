/*
 * Read-only contract exposing one warning count and five error counts.
 */
package com.jalvelio.dto.tasks;

public interface IssueBackupMount {

	int getWarningCount();

	int getErrorScanCount();

	int getErrorItemCount();

	int getErrorLinkCount();

	int getErrorNodeCount();

	int getMetaErrorCount();

}
