/*
 * Builds a new, already started RehydrationServiceClient on each call, each with its own Jetty
 * HttpClient and RetryTemplate; the caller owns the client and must close it. The connection
 * timeout is read from the supplied SettingStore on every call, so a changed setting applies to
 * the next client.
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
    public RehydrationServiceClientFactory(
            WindowsRegistryService windowsRegistryService,
            ConnectionTimeoutSetting connectionTimeoutSetting,
            ObjectMapper objectMapper,
            StringResource strRes
    ) {
        this.windowsRegistryService = windowsRegistryService;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    public RehydrationServiceClient createClient(SettingStore settingStore) {
        var httpClient = new HttpClient();
        // One value is used as the connect, idle and address-resolution timeout alike.
        var timeout = connectionTimeoutSetting.getValue(settingStore);
        httpClient.setConnectTimeout(timeout);
        httpClient.setIdleTimeout(timeout);
        httpClient.setAddressResolutionTimeout(timeout);

        var retryTemplate = new RetryTemplate();
        // Five attempts in total, meaning the first try plus up to four retries.
        // FixedBackOffPolicy waits 1000 ms by default between attempts, so an unreachable service
        // keeps isRunning busy for at least 4 seconds plus request time.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(5));
        retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());

        try {
            // Started here so callers receive a client that is ready to use; a startup failure is
            // wrapped in HttpClientStartupFailedException.
            httpClient.start();
        } catch (Exception ex) {
            throw new HttpClientStartupFailedException(ex);
        }

        return new RehydrationServiceClient(
                retryTemplate,
                windowsRegistryService,
                httpClient,
                objectMapper,
                strRes);
    }
}
