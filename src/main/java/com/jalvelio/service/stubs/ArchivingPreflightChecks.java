/*
 * Exposes the host platform checks to the archiving code through a single check call; it adds no
 * logic, so any failure is whatever HostPlatformChecks.check raises.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.service.host.HostPlatformChecks;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchivingPreflightChecks {

    private final HostPlatformChecks platformChecks;

    @Autowired
    ArchivingPreflightChecks(final HostPlatformChecks platformChecks) {
        this.platformChecks = platformChecks;
    }

    public void check() {
        this.platformChecks.check();
    }

}
