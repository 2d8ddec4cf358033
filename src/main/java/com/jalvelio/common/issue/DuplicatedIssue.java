/*
 * Pairs an issue with an occurrence count. The static helpers wrap plain issues into such pairs
 * with a count of one each, as a lazy stream or a collected list.
 */
package com.jalvelio.common.issue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DuplicatedIssue {

  private final Issue originalIssue;
  private final int count;

  public DuplicatedIssue(Issue originalIssue, int count) {
    this.originalIssue = originalIssue;
    this.count = count;
  }

  public Issue getOriginalIssue() {
    return this.originalIssue;
  }

  public int getCount() {
    return this.count;
  }

  public static List<DuplicatedIssue> asDuplicatedIssueList(List<Issue> originalIssues) {
    return asDuplicatedIssueStream(originalIssues.stream()).collect(Collectors.toList());
  }

  public static Stream<DuplicatedIssue> asDuplicatedIssueStream(Stream<Issue> originalIssues) {
    // Each issue maps to its own entry with count 1, and equal issues are not merged, so [a, a]
    // yields two entries.
    return originalIssues.map(issue -> new DuplicatedIssue(issue, 1));
  }
}
