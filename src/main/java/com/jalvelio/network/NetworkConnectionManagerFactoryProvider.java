package com.jalvelio.network;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.network.InvalidNetworkPathException;
import com.jalvelio.service.network.NetworkFeatureService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives each job a {@link NetworkConnectionManagerFactory} over the network share credentials as
 * they are configured when the job starts, so a change of settings during the job does not change
 * how it connects.
 */
@Component
public class NetworkConnectionManagerFactoryProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectionManagerFactoryProvider.class);

    private final NetworkFeatureService networkFeatureService;
    private final NetworkCredentialsManager networkCredentialsManager;
    private final StringResource strRes;

    @Autowired
    public NetworkConnectionManagerFactoryProvider(NetworkFeatureService networkFeatureService,
                                                   NetworkCredentialsManager networkCredentialsManager,
                                                   StringResource strRes) {
        this.networkFeatureService = networkFeatureService;
        this.networkCredentialsManager = networkCredentialsManager;
        this.strRes = strRes;
    }

    /**
     * Reads the credentials of every configured share now. A share whose path cannot be read is
     * left out, so it is connected with the credentials of the process.
     */
    public NetworkConnectionManagerFactory snap() {
        // Keyed by lower-case share root, the form the connection manager looks up. A share given
        // as a deeper path is reduced to its root.
        Map<String, CredentialsModel> shareCredentials = new HashMap<>();
        for (String share : networkFeatureService.getConfiguredNetworkShares()) {
            try {
                Optional<CredentialsModel> credentials = networkFeatureService.getNetworkCredentials(share);
                // A share that is not a UNC path or has no credentials adds nothing. A later share
                // with the same root overwrites an earlier one.
                DefaultNetworkConnectionManager.shareRoot(share).ifPresent(root -> credentials.ifPresent(
                        c -> shareCredentials.put(root.toLowerCase(Locale.ROOT), c)));
            } catch (InvalidNetworkPathException ex) {
                LOGGER.debug("No credentials read for network share {}", share, ex);
            }
        }
        // Each manager copies this map, so all managers of one snapshot use the same credentials.
        // Each keeps its own record of connected shares.
        return disconnectOnClose -> new DefaultNetworkConnectionManager(
                networkCredentialsManager, shareCredentials, disconnectOnClose, strRes);
    }
}
