package com.jalvelio.common.issue;

/**
 * Interface for Issue consumers.
 */
public interface IssueHandler {

    /**
     * Handle the issue.
     *
     * @param issue issue
     */
    void handle( Issue issue );


    /**
     * Returns an empty instance.
     *
     * @return empty issue handler
     */
    static IssueHandler empty() {
        // Discards every issue, for callers that need no handling.
        return issue -> {
            //do nothing
        };
    }

}
