/*
 * Wraps another retention policy and records each mailbox database whose removal that policy
 * accepted, so a caller can later read which databases were actually removed.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.vss.ExchangeOfflineRetentionPolicy;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Intercepts remove calls forwarded to the provided {@link ExchangeOfflineRetentionPolicy}.
 * Remove calls triggering additional offline entities to be tracked.
 */
class ExchangeOfflineRetentionPolicyTracker implements ExchangeOfflineRetentionPolicy {
    private ExchangeOfflineRetentionPolicy policy;
    /**
     * Holds only paths for which the wrapped remove returned true; as a hash set it records a path
     * removed twice only once.
     */
    private final Set<ExchangeMailboxDatabasePath> databases;

    ExchangeOfflineRetentionPolicyTracker(ExchangeOfflineRetentionPolicy policy) {
        this.policy = policy;
        this.databases = Sets.newHashSet();
    }

    /**
     * Returns the live set, not a copy, so later remove calls keep changing what a caller already
     * holds.
     */
    public Set<ExchangeMailboxDatabasePath> getDatabases() {
        return databases;
    }

    @Override
    public boolean remove(ExchangeMailboxDatabasePath database) {
        // The wrapped policy decides, its result passes back unchanged, and only a true result
        // adds the path.
        if (policy.remove(database)) {
            databases.add(database);
            return true;
        } else {
            return false;
        }
    }
}
