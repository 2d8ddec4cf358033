/*
 * Reads and stores the proxy model through ProxyModelFeatureService. A store is followed by a
 * SettingsChangedEvent on the event bus that carries the setting store.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The proxy the service connects through.
 */
@RestController
public class ProxyController {

    private final ProxyModelFeatureService proxyService;
    private final SettingStore settingStore;
    private final EventBus eventBus;

    @Autowired
    public ProxyController(ProxyModelFeatureService proxyService, SettingStore settingStore, EventBus eventBus) {
        this.proxyService = proxyService;
        this.settingStore = settingStore;
        this.eventBus = eventBus;
    }

    @GetMapping("proxy")
    public ProxyTransferModel getProxy() {
        return proxyService.getTransferModel();
    }

    /**
     * Once stored, the settings-changed event makes the next connection go through it.
     */
    @PutMapping("proxy")
    public void putProxy(@RequestBody ProxyTransferModel model) throws IOException {
        proxyService.setTransferModel(model);
        // Posted only after setTransferModel returns, so an IOException there reaches the client
        // and no event is posted. The same store is passed as both event arguments.
        eventBus.post(new SettingsChangedEvent(settingStore, settingStore));
    }
}
