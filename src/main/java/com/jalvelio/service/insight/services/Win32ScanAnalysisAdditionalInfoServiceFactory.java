/*
 * Spring service active only when WindowsCondition holds and marked primary, so it is chosen over
 * other ScanAnalysisAdditionalInfoServiceFactory beans. Each create() call gets a disk API from
 * the provider, builds a stub control from it and wraps that control in a new
 * Win32ScanAnalysisAdditionalInfoService; nothing is cached between calls.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.win32.Win32DiskApi;
import com.jalvelio.disk.win32.Win32DiskApiProvider;
import com.jalvelio.disk.win32.Win32ItemStubControl;
import com.jalvelio.disk.win32.Win32ItemStubSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@Conditional(value = WindowsCondition.class)
public class Win32ScanAnalysisAdditionalInfoServiceFactory implements ScanAnalysisAdditionalInfoServiceFactory {
    private final Win32ItemStubSupport win32ItemStubSupport;
    private final Win32DiskApiProvider win32DiskApiProvider;

    @Autowired
    public Win32ScanAnalysisAdditionalInfoServiceFactory(Win32ItemStubSupport win32ItemStubSupport,
                                                         Win32DiskApiProvider win32DiskApiProvider) {
        this.win32ItemStubSupport = win32ItemStubSupport;
        this.win32DiskApiProvider = win32DiskApiProvider;
    }

    @Override
    public ScanAnalysisAdditionalInfoService create() {
        // The disk API is fetched first because the stub control is created from it.
        Win32DiskApi win32DiskApi = win32DiskApiProvider.get();
        Win32ItemStubControl control = win32ItemStubSupport.createControl(win32DiskApi);
        return new Win32ScanAnalysisAdditionalInfoService(control);
    }
}
