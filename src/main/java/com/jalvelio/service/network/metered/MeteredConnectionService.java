/*
 * Metered-connection checks for Windows, registered only when WindowsCondition matches and marked
 * @Primary so it is preferred over other MeteredConnection beans. Support and network data come
 * from UwpNetworkService, and the current connection profile's cost type decides detection. The
 * permission comes from BackupOverMeteredConnectionSetting, read against the SettingStore the
 * caller passes in.
 */
package com.jalvelio.service.network.metered;

import com.jalvelio.config.WindowsCondition;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupOverMeteredConnectionSetting;
import com.talrotro.network.uwp.ConnectionProfile;
import com.talrotro.network.uwp.CostType;
import com.talrotro.network.uwp.HostInfoException;
import com.talrotro.network.uwp.UwpNetworkService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@Conditional(WindowsCondition.class)
public class MeteredConnectionService implements MeteredConnection {
    private final Logger LOGGER = LoggerFactory.getLogger(MeteredConnectionService.class);
    private final BackupOverMeteredConnectionSetting networkAllowMeteredSetting;
    private final UwpNetworkService uwpNetworkService;

    @Autowired
    public MeteredConnectionService(BackupOverMeteredConnectionSetting networkAllowMeteredSetting, UwpNetworkService uwpNetworkService) {
        this.networkAllowMeteredSetting = networkAllowMeteredSetting;
        this.uwpNetworkService = uwpNetworkService;
    }

    @Override
    public boolean isSupported() {
        return uwpNetworkService.isSupported();
    }

    @Override
    public boolean isMeteredConnectionDetected() throws HostInfoException {
        // getNetworkInfo may throw HostInfoException, which propagates to the caller unchanged.
        final Optional<ConnectionProfile> profile = uwpNetworkService.getNetworkInfo();
        profile.ifPresent(connectionProfile -> LOGGER.debug("Network name: {}", connectionProfile.getName()));

        // Only a FIXED cost type counts as metered; an absent profile maps to UNKNOWN, so no
        // profile, UNKNOWN or any other cost type gives false.
        return profile.map(ConnectionProfile::getCostType)
                .orElse(CostType.UNKNOWN) == CostType.FIXED;
    }

    @Override
    public boolean isMeteredAllowed(SettingStore settingStore) {
        // The answer depends on the store passed in, not on any state held by this service.
        return networkAllowMeteredSetting.getValue(settingStore);
    }
}
