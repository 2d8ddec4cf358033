/*
 * Flat, immutable snapshot of a mailbox database for reporting, with the error given as a string
 * plus a separate presence flag instead of an Optional. Backup fields keep the same Optional types
 * as ExchangeMailboxDatabase.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.exchange.model.ExchangeMailboxDatabase.OnlineState;

import java.time.Instant;
import java.util.Optional;

public class ExchangeMailboxDatabaseReportModel {

    private final ExchangeMailboxDatabasePath path;
    private final String caption;
    private final boolean active;
    private final boolean errorPresent;
    private final String error;
    /**
     * Reuses the database's OnlineState, so equality of this value depends only on its date.
     */
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    /**
     * Stores every argument as given; nothing here checks that errorPresent agrees with error, or
     * that any value is non-null.
     */
    public ExchangeMailboxDatabaseReportModel(ExchangeMailboxDatabasePath path, String caption, boolean active, boolean errorPresent, String error,
            Optional<OnlineState> lastOnlineBackup, Optional<Instant> lastSuccessfulBackup) {

        this.path = path;
        this.caption = caption;
        this.active = active;
        this.errorPresent = errorPresent;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public ExchangeMailboxDatabasePath getPath() {
        return path;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isErrorPresent() {
        return errorPresent;
    }

    public String getError() {
        return error;
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }
}
