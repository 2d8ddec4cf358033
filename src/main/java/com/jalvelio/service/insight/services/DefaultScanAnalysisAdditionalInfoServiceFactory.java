package com.jalvelio.service.insight.services;

import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import org.springframework.stereotype.Service;

/**
 * The file details of a scan where files cannot be stubs (archiving stubs exist on Windows only,
 * whose factory is primary there): no file is a stub or can become one, and extensions are
 * uploaded in lower case as on Windows.
 */
@Service
public class DefaultScanAnalysisAdditionalInfoServiceFactory implements ScanAnalysisAdditionalInfoServiceFactory {

    @Override
    public ScanAnalysisAdditionalInfoService create() {
        // Each call returns a new instance that holds no state.
        return new ScanAnalysisAdditionalInfoService() {
            @Override
            public MountInput.StubResult getStub(ScanItem item) {
                return MountInput.StubResult.unsupported();
            }

            @Override
            public String parseExtension(String extension) {
                // A null extension throws NullPointerException, and lowercasing uses the JVM
                // default locale.
                return extension.toLowerCase();
            }
        };
    }
}
