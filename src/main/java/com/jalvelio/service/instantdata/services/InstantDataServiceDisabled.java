/*
 * Serves as the instant data service when NotWindowsCondition matches: it reports the feature as
 * unsupported and disabled. It throws UnsupportedOperationException from isLicensed and
 * getInstantData, so callers must check isSupported first, as InstantDataServiceInfo does.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.settings.SettingStore;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(NotWindowsCondition.class)
public class InstantDataServiceDisabled implements InstantDataService {

    @Override
    public boolean isSupported() {
        return false;
    }

    public boolean isEnabled(SettingStore settingStore) {
        return false;
    }

    @Override
    public boolean isLicensed() {
        // Throws rather than returning false, so a licence check must not reach this
        // implementation.
        throw new UnsupportedOperationException("InstantData application not supported");
    }

    @Override
    public InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel launchRequestModel) {
        throw new UnsupportedOperationException("InstantData application not supported");
    }
}
