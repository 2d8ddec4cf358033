/*
 * Registers an EntityStoreFactory for ArchiveInfo and ArchiveServerEntityInfo as a Spring
 * component, handing the local archive manager and history location to the base class.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.service.locations.ArchiveHistoryLocation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveStoreFactory extends EntityStoreFactory<ArchiveInfo, ArchiveServerEntityInfo> {

    @Autowired
    ArchiveStoreFactory(
            final LocalArchiveManager localArchivesManager,
            final ArchiveHistoryLocation archiveHistoryLocation
    ) {
        super(localArchivesManager, archiveHistoryLocation);
    }

}
