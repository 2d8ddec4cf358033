/*
 * Contract for turning a list of per-mount backup results into one list of duplicated issues.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.issue.DuplicatedIssue;

import java.util.List;

public interface BackupAnalysisIssueConsolidator
{
	List<DuplicatedIssue> getConsolidatedIssuesIn( List<BackupResult> mountResults );
}
