/*
 * Gathers processed-exception statistics and turns them into duplicated issues, built as errors or
 * as warnings depending on which factory made the instance. Each exception class that the
 * translator can name becomes its own issue with that class's occurrence count. The occurrence
 * counts of all classes the translator cannot name are summed into one issue built from
 * translateUnhandled.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.cloud.ExceptionClassToAnalysisIssueTranslator;
import com.jalvelio.common.issue.DuplicatedIssue;
import com.jalvelio.common.issue.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AnalysisIssueFromProcessedExceptionConsolidation {
  private final ProcessedExceptionStatistics statistics = new ProcessedExceptionStatistics();
  private final ExceptionClassToAnalysisIssueTranslator exceptionToIssueTranslator;

  /**
   * Private, so instances come only from the forErrors and forWarnings factories, which fix the
   * issue severity.
   */
  private AnalysisIssueFromProcessedExceptionConsolidation(ExceptionClassToAnalysisIssueTranslator translator) {
    this.exceptionToIssueTranslator = translator;
  }

  public List<DuplicatedIssue> asIssues() {
    // A mutable holder is needed because the lambda cannot assign a local. For example, A (3,
    // translated), B (2, untranslated) and C (4, untranslated) yield an issue for A with count 3
    // plus one unhandled issue with count 6.
    AtomicInteger untranslatedOccurrenceCount = new AtomicInteger();
    List<DuplicatedIssue> result = new ArrayList<>();
    statistics.accept(statistic -> {
      Optional<String> translation = exceptionToIssueTranslator.translate(statistic.getExceptionClass());
      if (translation.isPresent()) {
        result.add(new DuplicatedIssue(asIssue(translation.get()), statistic.getOccurrenceCount()));
      } else {
        untranslatedOccurrenceCount.addAndGet(statistic.getOccurrenceCount());
      }
    });
    // No unhandled issue is added when every class was translated or there were no statistics.
    if (untranslatedOccurrenceCount.get() > 0) {
      result.add(new DuplicatedIssue(asIssue(exceptionToIssueTranslator.translateUnhandled()), untranslatedOccurrenceCount.get()));
    }
    return result;
  }


  protected abstract Issue asIssue(String translation);

  /**
   * Adds a statistic to the set that the next asIssues call reads.
   */
  public void consolidateStatistic(ProcessedExceptionStatistics.Item statistic) {
    statistics.addStatistic(statistic);
  }

  public static AnalysisIssueFromProcessedExceptionConsolidation forErrors(ExceptionClassToAnalysisIssueTranslator translator) {
    return new AnalysisIssueFromProcessedExceptionConsolidation(translator) {
      @Override
      protected Issue asIssue(String translation) {
        return Issue.error(translation);
      }
    };
  }

  public static AnalysisIssueFromProcessedExceptionConsolidation forWarnings(ExceptionClassToAnalysisIssueTranslator translator) {
    return new AnalysisIssueFromProcessedExceptionConsolidation(translator) {
      @Override
      protected Issue asIssue(String translation) {
        return Issue.warning(translation);
      }
    };
  }
}
