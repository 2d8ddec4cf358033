/*
 * Reports whether the rehydration service is installed by asking the Windows registry for product
 * codes matching a constant code.
 */
package com.talrotro.archiving;

import com.jalvelio.registry.win32.WindowsRegistryService;
import com.sun.jna.Platform;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RehydrationServiceInstallationService {
    private static final String REHYDRATION_SERVICE_UPGRADE_CODE = "58ea5e4c-ce22-42c6-a63a-22033ed81634";

    private final WindowsRegistryService registryService;

    @Autowired
    public RehydrationServiceInstallationService(WindowsRegistryService registryService) {
        this.registryService = registryService;
    }

    /**
     * Always false off Windows, where the registry is never queried; on Windows, true when at
     * least one product code is returned.
     */
    boolean isInstalled() {
        return Platform.isWindows() &&
                !registryService.findProductCodes(REHYDRATION_SERVICE_UPGRADE_CODE).isEmpty();
    }
}
