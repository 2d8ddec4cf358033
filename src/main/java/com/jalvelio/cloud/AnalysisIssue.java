/*
 * Pairs an Issue with a count. decorateListOf wraps each issue with a count of 1, keeps the input
 * order and returns a new list; a null list throws NullPointerException.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.issue.Issue;

import java.util.List;
import java.util.stream.Collectors;

public class AnalysisIssue {
    private final Issue originalIssue;
    private final int count;

    public AnalysisIssue(Issue originalIssue, int count) {
        this.originalIssue = originalIssue;
        this.count = count;
    }

    public Issue getOriginalIssue() {
        return originalIssue;
    }

    public int getCount() {
        return count;
    }

    public static List<AnalysisIssue> decorateListOf(List<Issue> originalIssues) {
        return originalIssues.stream().map(issue -> new com.jalvelio.cloud.AnalysisIssue(issue, 1)).collect(Collectors.toList());
    }
}
