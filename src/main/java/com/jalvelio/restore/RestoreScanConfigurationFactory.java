/*
 * Builds a restore scan configuration from per-restore state and may fail with an IOException.
 */
package com.jalvelio.restore;

import java.io.IOException;

public interface RestoreScanConfigurationFactory {

    public RestoreScanConfiguration create(RestoreAtRebootItemTracker.PerRestore state) throws IOException;
    
}
