/*
 * An item tied to a hive, with prepare and commit steps, each keyed by a job UUID.
 */
package com.jalvelio.service.systemstate;

import java.util.UUID;

interface RegistryItem {
    RegistryHive getHive();
    void prepare(UUID jobUID);
    void commit(UUID jobUID);
}
