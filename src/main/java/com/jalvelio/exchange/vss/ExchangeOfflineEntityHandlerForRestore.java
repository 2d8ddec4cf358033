/*
 * Restore-side handler that turns a missing writer into a fatal issue and ignores offline
 * databases.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.issue.Issue;

import java.util.List;

public class ExchangeOfflineEntityHandlerForRestore implements ExchangeOfflineEntityHandler {

    private final List<Issue> issues;

    public ExchangeOfflineEntityHandlerForRestore(
            List<Issue> issues) {
        this.issues = issues;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths) {
        // The database paths are ignored, and a single fatal issue is added whatever their number.
        issues.add(Issue.fatal("exchange.vss.writer.is.offline"));
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath) {

    }
}
