/*
 * Groups the storage system, scan configuration, cancellation token and calculator functions
 * factory into one immutable value so they travel together as a single argument.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;

public class ScanAnalysisConfiguration {
    private final StorageSystem storageSystem;
    private final ScanAnalysisScanConfiguration scanConfiguration;
    private final CancellationToken cancellationToken;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;

    /**
     * Arguments are stored without checks and each getter returns the same reference, so a null
     * passed in comes back out as null.
     */
    public ScanAnalysisConfiguration(
            StorageSystem storageSystem,
            ScanAnalysisScanConfiguration scanConfiguration,
            CancellationToken cancellationToken,
            CalculatorFunctionsFactory calculatorFunctionsFactory) {
        this.storageSystem = storageSystem;
        this.scanConfiguration = scanConfiguration;
        this.cancellationToken = cancellationToken;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    }

    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    public ScanAnalysisScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public CalculatorFunctionsFactory getCalculatorFunctionsFactory() {
        return calculatorFunctionsFactory;
    }
}
