package com.jalvelio.common.issue;

/**
 * Interface for Issue consumers. Keeps track of how many issues have been handled.
 */
public interface IssueTracker extends IssueHandler {

    /**
     * Number of issues handled so far.
     */
    int count();
}
