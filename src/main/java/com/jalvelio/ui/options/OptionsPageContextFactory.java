/*
 * Interface through which callers obtain an OptionsPageContext, supplying telemetry operations.
 */
package com.jalvelio.ui.options;

import com.talrotro.telemetry.TelemetryOperations;

public interface OptionsPageContextFactory {
    OptionsPageContext createContext(TelemetryOperations telemetry);
}
