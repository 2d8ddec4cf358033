package com.jalvelio.service.insight.services;

/**
 * Get the correct ScanAnalysisAdditionalInfoService for this platform.
 */
public interface ScanAnalysisAdditionalInfoServiceFactory {

    /**
     * Builds a service bound to the current platform.
     */
    ScanAnalysisAdditionalInfoService create();
}
