/*
 * Pairs a mailbox database path with whether it came from the active branch or the passive
 * "Replica" branch of the writer's VSS tree, and derives the VSS tree path from both. Equality and
 * hashing use both fields, so the active and passive entries for the same database stay distinct
 * in sets.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;

public class ExchangeMailboxDatabaseFullPath {
    private final ExchangeMailboxDatabasePath databasePath;
    private final boolean active;

    public ExchangeMailboxDatabaseFullPath(ExchangeMailboxDatabasePath databasePath, boolean active) {
        this.databasePath = databasePath;
        this.active = active;
    }

    public ExchangeMailboxDatabasePath getDatabasePath() {
        return databasePath;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The active flag decides which VSS branch the database path is placed under.
     */
    public TreePath getVssPath() {
        return databasePath.getVssPath(active);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeMailboxDatabaseFullPath that = (ExchangeMailboxDatabaseFullPath) o;

        if (active != that.active) return false;
        return databasePath.equals(that.databasePath);
    }

    @Override
    public int hashCode() {
        int result = databasePath.hashCode();
        // Standard 31-multiplier combination of the path hash and the flag.
        result = 31 * result + (active ? 1 : 0);
        return result;
    }
}
