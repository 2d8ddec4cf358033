/*
 * Decides whether an offline database is dropped from the backup (true) or kept (false).
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;

public interface ExchangeOfflineRetentionPolicy {
    boolean remove(ExchangeMailboxDatabasePath databasePath);

    /**
     * Never removes, so offline databases always raise issues.
     */
    ExchangeOfflineRetentionPolicy STICKY = databasePath -> false;
}
