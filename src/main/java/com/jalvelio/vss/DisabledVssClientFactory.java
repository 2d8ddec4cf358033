/*
 * All three creation methods end in createClient, which returns a new DisabledVssClient whatever
 * issue handler or identifier is passed.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

public class DisabledVssClientFactory implements VssClientFactory {
    @Override
    public VssClient createIssueIgnoringClient() {
        return createClient(IssueHandler.empty());
    }

    @Override
    public VssClient createClient(IssueHandler issueHandler) {
        return new DisabledVssClient();
    }

    @Override
    public VssClient createPersistingVssClient(IssueHandler issueHandler, String identifier) {
        return createClient(issueHandler);
    }
}
