/*
 * Wraps another offline retention policy and records the path of each database whose removal the
 * wrapped policy accepts, so callers can later ask which databases were removed.
 */
package com.jalvelio.service.sql;

import com.jalvelio.sql.SqlDatabasePath;
import com.jalvelio.sql.SqlOfflineRetentionPolicy;
import com.google.common.collect.Sets;

import java.util.Set;

class SqlOfflineRetentionPolicyTracker implements SqlOfflineRetentionPolicy {

    private final Set<SqlDatabasePath> databases;
    private       SqlOfflineRetentionPolicy        policy;

    public SqlOfflineRetentionPolicyTracker(final SqlOfflineRetentionPolicy policy) {
        this.policy = policy;
        databases = Sets.newHashSet();
    }

    public Set<SqlDatabasePath> getDatabases() {
        return databases;
    }

    @Override
    public boolean remove(final SqlDatabasePath databasePath) {
        // Only a successful removal is recorded; the hash set keeps each path once, however often
        // it is removed.
        if(policy.remove(databasePath)) {
            databases.add(databasePath);
            return true;
        }
        return false;
    }
}
