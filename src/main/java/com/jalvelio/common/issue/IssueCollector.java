package com.jalvelio.common.issue;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Issue tracker that collects all issues in a list. Not thread-safe.
 */
public class IssueCollector implements IssueTracker {

    private final List<Issue> issues = Lists.newArrayList();

    public List<Issue> getIssues() {
        return issues;
    }


    @Override
    public int count() {
        return issues.size();
    }


    @Override
    public void handle( Issue issue ) {
        issues.add( issue );
    }
}
