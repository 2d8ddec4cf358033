/*
 * Windows implementation of ScanAnalysisAdditionalInfoService: the stub check is passed straight
 * to the Win32ItemStubInput given at construction, and an extension is only lower-cased, so "TXT"
 * becomes "txt".
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.disk.win32.Win32ItemStubInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;

public class Win32ScanAnalysisAdditionalInfoService implements ScanAnalysisAdditionalInfoService {

    private final Win32ItemStubInput win32ItemStubInput;

    public Win32ScanAnalysisAdditionalInfoService(Win32ItemStubInput win32ItemStubInput) {
        this.win32ItemStubInput = win32ItemStubInput;
    }

    @Override
    public MountInput.StubResult getStub(ScanItem item) throws IOException {
        return win32ItemStubInput.getStub(item);
    }

    @Override
    public String parseExtension(String extension) {
        return extension.toLowerCase();
    }
}
