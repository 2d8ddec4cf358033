package com.jalvelio.service.network;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.network.NetworkCredentialsManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Registered wherever Windows is not (Linux, macOS, AIX): only Windows connects network shares, so
 * this implementation replaces any other NetworkCredentialsManager there.
 */
@Service
@Conditional(NotWindowsCondition.class)
public class LinuxNetworkCredentialsManagerService implements NetworkCredentialsManager {

    @Autowired
    public LinuxNetworkCredentialsManagerService() {
        // Automatically instantiated by Spring
    }

    /**
     * Always throws and never returns a connection code; callers must not reach this off Windows.
     */
    @Override
    public int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel) {
        throw new IllegalStateException("only windows supports network shares");
    }

    /**
     * Always throws, so disconnect cannot serve as harmless cleanup here.
     */
    @Override
    public void disconnectNetwork(String networkPath) {
        throw new IllegalStateException("only windows supports network shares");
    }

}
