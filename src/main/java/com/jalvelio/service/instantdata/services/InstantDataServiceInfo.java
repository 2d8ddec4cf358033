/*
 * Reports the installed versions of the instant data service and driver as a map for the given
 * backup account. getInfo returns an empty map when the feature is unsupported, when the
 * rehydration client has no known endpoint, or when the service is not running. Otherwise it
 * builds a service account from the account's main server host and credentials, asks for the
 * installation status and puts both versions under fixed keys. Failures while querying the status
 * are logged as warnings and also yield an empty map.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Maps;
import com.talrotro.archiving.RehydrationServiceAccount;
import com.talrotro.archiving.RehydrationServiceClient;
import com.talrotro.archiving.RehydrationServiceClientFactory;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstantDataServiceInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataServiceInfo.class);

    private final InstantDataService instantDataService;
    private final StringResource strRes;
    private final RehydrationServiceClientFactory rehydrationServiceClientFactory;
    private final SettingStore settingStore;

    /**
     * Map keys for the service version and the driver version respectively.
     */
    private static final String IDS_NAME = "INSTANT_DATA_SERVICE";
    private static final String IDD_NAME = "INSTANT_DATA_DRIVER";

    @Autowired
    public InstantDataServiceInfo(
            InstantDataService instantDataService,
            RehydrationServiceClientFactory rehydrationServiceClientFactory,
            SettingStore settingStore,
            StringResource strRes) {
        this.instantDataService = instantDataService;
        this.strRes = strRes;
        this.rehydrationServiceClientFactory = rehydrationServiceClientFactory;
        this.settingStore = settingStore;
    }

    public Map<String, String> getInfo(BackupAccountResolver.Result account) {
        // Checked first so that no rehydration client is created where the feature is unsupported,
        // as with the disabled implementation.
        if (!instantDataService.isSupported()) {
            return Collections.emptyMap();
        }
        // Only the inner try catches exceptions; errors from creating the client or from the
        // endpoint and running checks reach the caller, and the client is closed on every path
        // out.
        try (RehydrationServiceClient client = rehydrationServiceClientFactory.createClient(settingStore)) {
            if (!client.isEndPointKnown()) {
                return Collections.emptyMap();
            }
            if (!client.isRunning()) {
                return Collections.emptyMap();
            }
            try {
                RehydrationServiceAccount serviceAccount = RehydrationServiceAccount.from(
                        account.getStoragePlatform().getMainAccountServerHost(),
                        account.getCredentials());
                RehydrationServiceClient.InstallationStatus installationStatus =
                        client.getInstallationStatus(serviceAccount);
                Map<String, String> info = Maps.newHashMap();
                info.put(IDS_NAME, String.valueOf(installationStatus.getVersion()));
                info.put(IDD_NAME, String.valueOf(installationStatus.getDriverVersion()));
                return info;
            } catch (Exception ex) {
                LOGGER.warn(strRes.getString("instantdata.could.not.get.version"), ex);
            }
        }
        return Collections.emptyMap();
    }
}
