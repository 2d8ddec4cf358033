/*
 * Builds a started RehydrationServiceClient from injected shared services plus a timeout read from
 * the given setting store. Each call creates its own HttpClient and RetryTemplate, so clients
 * share no connection or retry state. Each returned client must be closed by its caller to stop
 * its HttpClient.
 */
package com.talrotro.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.client.HttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

@Component
public class RehydrationServiceClientFactory {
    private final WindowsRegistryService windowsRegistryService;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;

    @Autowired
    public RehydrationServiceClientFactory(final WindowsRegistryService windowsRegistryService,
                                           final ConnectionTimeoutSetting connectionTimeoutSetting,
                                           final ObjectMapper objectMapper,
                                           final StringResource strRes) {
        this.windowsRegistryService = windowsRegistryService;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    public RehydrationServiceClient createClient(SettingStore settingStore) {
        final HttpClient httpClient = new HttpClient();
        // One timeout value bounds connecting, idle connections, stopping and address resolution
        // alike; Jetty reads these values as milliseconds.
        final long timeout = connectionTimeoutSetting.getValue(settingStore);
        httpClient.setConnectTimeout(timeout);
        httpClient.setIdleTimeout(timeout);
        httpClient.setStopTimeout(timeout);
        httpClient.setAddressResolutionTimeout(timeout);

        final RetryTemplate retryTemplate = new RetryTemplate();
        // Five attempts in total, with a fixed pause between attempts. This policy governs
        // isRunning and the compatibility check only; the other client calls bypass the template.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(5));
        retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());

        try {
            // The client is started before being handed over because Jetty does not send requests
            // on a client that is not started. A start failure is rethrown wrapped, and no client
            // is returned.
            httpClient.start();
        } catch (Exception ex) {
            throw new HttpClientStartupFailedException(ex);
        }

        return new RehydrationServiceClient(retryTemplate, windowsRegistryService, httpClient, objectMapper, strRes);
    }
}
