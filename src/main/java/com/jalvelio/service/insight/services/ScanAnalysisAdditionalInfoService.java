package com.jalvelio.service.insight.services;

import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;

/**
 * Platform-specific file details used during scan analysis.
 */
public interface ScanAnalysisAdditionalInfoService {

    /**
     * Checks whether a file is in its normal file form or a file stub.
     *
     * @param item The file to check against.
     * @return the stub state of the file.
     * @throws IOException if anything goes wrong with the check.
     */
    MountInput.StubResult getStub(ScanItem item) throws IOException;

    /**
     * Parses the extension string to the form used for upload.
     *
     * @param extension An extension read from the file's properties.
     * @return the parsed extension.
     */
    String parseExtension(String extension);
}
