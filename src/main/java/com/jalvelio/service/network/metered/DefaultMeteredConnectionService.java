/*
 * Fallback MeteredConnection that reports no support; the detection and permission methods always
 * throw IllegalStateException, so callers must check isSupported first. MeteredConnectionService
 * is marked @Primary, so Spring prefers it where both beans exist.
 */
package com.jalvelio.service.network.metered;

import com.jalvelio.settings.SettingStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultMeteredConnectionService implements MeteredConnection {

    @Autowired
    public DefaultMeteredConnectionService() {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isMeteredConnectionDetected() {
        throw new IllegalStateException("Network metered detection not supported");
    }

    @Override
    public boolean isMeteredAllowed(SettingStore settingStore) {
        throw new IllegalStateException("Network metered detection not supported");
    }
}
