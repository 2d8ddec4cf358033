package com.jalvelio.service.network;

import com.jalvelio.common.NetworkService;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.network.NetworkCredentialsManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Connects the network shares of a job through the Windows network service, with the credentials
 * configured for the share or, without them, those of the process.
 */
@Service
@Conditional(WindowsCondition.class)
public class WindowsNetworkCredentialsManagerService implements NetworkCredentialsManager {

    /**
     * All share operations are delegated to this service.
     */
    private final NetworkService networkService;

    @Autowired
    public WindowsNetworkCredentialsManagerService(NetworkService networkService) {
        this.networkService = networkService;
    }

    @Override
    public int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel) {
        // An empty credentials option passes null for both user name and password, so the
        // process's own credentials apply. The result code is returned unchanged.
        return networkService.connectToNetwork(networkPath,
                credentialsModel.map(CredentialsModel::getUsername).orElse(null),
                credentialsModel.map(CredentialsModel::getPassword).orElse(null));
    }

    @Override
    public void disconnectNetwork(String networkPath) {
        networkService.disconnectFromNetwork(networkPath);
    }
}
