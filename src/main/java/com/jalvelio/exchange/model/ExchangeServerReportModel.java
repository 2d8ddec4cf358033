/*
 * Plain holder of one server's report data: its path, per-database report models, and an error
 * flag with error text, all fixed at construction and exposed through getters only.
 */
package com.jalvelio.exchange.model;

import java.util.List;

public class ExchangeServerReportModel {
    private final ExchangeServerPath path;
    private final List<ExchangeMailboxDatabaseReportModel> mailboxDatabases;
    /**
     * Stored separately from the error text; nothing here keeps the flag and the text consistent.
     */
    private final boolean errorPresent;
    private final String error;

    public ExchangeServerReportModel( ExchangeServerPath path, List<ExchangeMailboxDatabaseReportModel> mailboxDatabases, boolean errorPresent, String error ) {
        this.path = path;
        this.mailboxDatabases = mailboxDatabases;
        this.errorPresent = errorPresent;
        this.error = error;
    }

    public ExchangeServerPath getPath() {
        return path;
    }

    public List<ExchangeMailboxDatabaseReportModel> getMailboxDatabases() {
        return mailboxDatabases;
    }

    public boolean isErrorPresent() {
        return errorPresent;
    }

    public String getError() {
        return error;
    }
}
