/*
 * Adapts a storage platform archive record to the ServerEntityInfo view used by
 * EntityStoreFactory, exposing only the archive date as the entity date.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.StoragePlatformArchiveInfo;

import java.time.Instant;

class ArchiveServerEntityInfo implements EntityStoreFactory.ServerEntityInfo {

    private final StoragePlatformArchiveInfo archiveInfo;

    ArchiveServerEntityInfo(final StoragePlatformArchiveInfo archiveInfo) {
        this.archiveInfo = archiveInfo;
    }

    @Override
    public Instant getDate() {
        return this.archiveInfo.getArchiveDate();
    }

}
