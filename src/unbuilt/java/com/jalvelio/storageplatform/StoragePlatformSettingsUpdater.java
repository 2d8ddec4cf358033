/*
 * Runs on each AccountReceivedEvent from the Guava EventBus, which it joins in its constructor. It
 * compares three locally derived properties (host name, comma-joined hardware addresses and
 * account server) with the properties stored online for the received account. Only the entries
 * that differ are patched, using the credentials carried by the event. If nothing differs, no call
 * is made.
 */
package com.jalvelio.storageplatform;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountReceivedEvent;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoragePlatformSettingsUpdater {

    private static final String HOSTNAME = "hostname";
    private static final String HARDWARE_ADDRESS = "hardware.address";
    private static final String ACCOUNT_SERVER = "account.server";

    private final AccountSettingsManager accountSettingsManager;
    private final AccountPropertiesService accountPropertiesService;
    private final SystemService systemService;
    private final HostInfoService hostInfoService;

    @Autowired
    public StoragePlatformSettingsUpdater(EventBus eventBus,
                                          AccountSettingsManager accountSettingsManager,
                                          AccountPropertiesService accountPropertiesService,
                                          SystemService systemService,
                                          HostInfoService hostInfoService) {
        this.accountSettingsManager = accountSettingsManager;
        this.accountPropertiesService = accountPropertiesService;
        this.systemService = systemService;
        this.hostInfoService = hostInfoService;
        eventBus.register(this);
    }

    @Subscribe
    public void handleAccountReceived(AccountReceivedEvent accountReceivedEvent) {
        // An account without properties counts as an empty map, so every local value that is
        // present is treated as changed.
        Map<String, Object> onlineProperties = accountReceivedEvent.getAccount().getProperties().orElseGet(Collections::emptyMap);
        handleProperties(onlineProperties, accountReceivedEvent.getAccountCredentials());
    }

    private void handleProperties(Map<String, Object> onlineProperties, AccountCredentials accountCredentials) {
        // Each online value is wrapped with Optional.ofNullable so it can be compared to the local
        // Optional with equals. A key missing online therefore matches a local empty Optional and
        // is not sent. For example, having no account server locally and none online adds no
        // entry.
        Map<String, Optional<Object>> updatedProperties = getLocalProperties().entrySet().stream()
            .filter((property) -> !Objects.equals(Optional.ofNullable(onlineProperties.get(property.getKey())), property.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (updatedProperties.isEmpty()) {
            return;
        }

        accountPropertiesService.patchProperties(updatedProperties, accountCredentials);
    }

    private Map<String, Optional<Object>> getLocalProperties() {
        Map<String, Optional<Object>> localProperties = Maps.newHashMap();

        // map(Function.identity()) widens the Optional's element type to Object so it fits the
        // map's value type.
        Optional<Object> accountServer = accountSettingsManager.getAccountInfo().getAccountServer().map(Function.identity());

        // A null host name becomes an empty Optional.
        localProperties.put(HOSTNAME, Optional.ofNullable(systemService.getHostName()));
        // Joining always yields a string, so this value is present even when no addresses are
        // returned.
        localProperties.put(HARDWARE_ADDRESS, Optional.of(Joiner.on(",").join(hostInfoService.getHardwareAddresses())));
        localProperties.put(ACCOUNT_SERVER, accountServer);

        return localProperties;
    }

}
