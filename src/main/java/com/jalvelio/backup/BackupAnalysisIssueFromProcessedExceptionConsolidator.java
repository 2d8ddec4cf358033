/*
 * A Spring component that collects processed-exception statistics from each mount's execution and
 * selection results and turns them into duplicated issues through the injected translator. Errors
 * and warnings go through separate consolidators. Each consolidator receives the execution items
 * before the selection items. The returned list holds all error issues first, then all warning
 * issues.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.AnalysisIssueFromProcessedExceptionConsolidation;
import com.jalvelio.backup.statistics.BackupExecutionResult;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.jalvelio.backup.statistics.ProcessedExceptionStatistics;
import com.jalvelio.cloud.ExceptionClassToAnalysisIssueTranslator;
import com.jalvelio.common.issue.DuplicatedIssue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupAnalysisIssueFromProcessedExceptionConsolidator
	implements BackupAnalysisIssueConsolidator
{
	private final ExceptionClassToAnalysisIssueTranslator translator;

	@Autowired
	BackupAnalysisIssueFromProcessedExceptionConsolidator( ExceptionClassToAnalysisIssueTranslator translator )
	{
		this.translator = translator;
	}

	public List<DuplicatedIssue> getConsolidatedIssuesIn( List<BackupResult> mountResults )
	{
		// The helper returns a finished list, so errors are fully consolidated before the warning
		// pass begins.
		Stream<DuplicatedIssue> errorStream =
			getConsolidatedStatistics(
				mountResults,
				BackupResult::getExecution,
				BackupExecutionResult::getAllErrors,
				BackupResult::getSelection,
				BackupSelectionResult::getAllErrors,
				errorConsolidator()
			).stream();

		Stream<DuplicatedIssue> warningStream =
			getConsolidatedStatistics(
				mountResults,
				BackupResult::getExecution,
				BackupExecutionResult::getAllWarnings,
				BackupResult::getSelection,
				BackupSelectionResult::getAllWarnings,
				warningConsolidator()
			).stream();

		return Stream.concat( errorStream, warningStream ).collect( Collectors.toList() );
	}

	/**
	 * A new consolidator is made on each call, so nothing carries over from one consolidation to
	 * the next; the same holds for warnings.
	 */
	private AnalysisIssueFromProcessedExceptionConsolidation errorConsolidator()
	{
		return AnalysisIssueFromProcessedExceptionConsolidation.forErrors( translator );
	}

	private AnalysisIssueFromProcessedExceptionConsolidation warningConsolidator()
	{
		return AnalysisIssueFromProcessedExceptionConsolidation.forWarnings( translator );
	}

	/**
	 * The two streams are lazy: nothing is read until forEach feeds each item into the stateful
	 * consolidator. asIssues is then called on that same consolidator.
	 */
	private List<DuplicatedIssue> getConsolidatedStatistics(
		List<BackupResult> mountResults,
		Function<BackupResult, BackupExecutionResult> executionStatisticsMapper,
		Function<BackupExecutionResult, Stream<ProcessedExceptionStatistics.Item>> executionStatsGetter,
		Function<BackupResult, BackupSelectionResult> selectionStatisticsMapper,
		Function<BackupSelectionResult, Stream<ProcessedExceptionStatistics.Item>> selectionsStatsGetter,
		AnalysisIssueFromProcessedExceptionConsolidation consolidator
	)
	{
		Stream<ProcessedExceptionStatistics.Item> executionStream =
			mountResults
				.stream()
				.map( executionStatisticsMapper )
				.flatMap( executionStatsGetter );

		Stream<ProcessedExceptionStatistics.Item> selectionStream =
			mountResults
				.stream()
				.map( selectionStatisticsMapper )
				.flatMap( selectionsStatsGetter );

		// Order is all mounts' execution items first, then all mounts' selection items; they are
		// not interleaved per mount.
		Stream.concat( executionStream, selectionStream )
			.forEach( consolidator::consolidateStatistic );

		return consolidator.asIssues();
	}
}
