package com.jalvelio.service.web;

import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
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
    private final StringResource stringResource;

    @Autowired
    public ProxyController(ProxyModelFeatureService proxyService, SettingStore settingStore, EventBus eventBus,
                           StringResource stringResource) {
        this.proxyService = proxyService;
        this.settingStore = settingStore;
        this.eventBus = eventBus;
        this.stringResource = stringResource;
    }

    @GetMapping("proxy")
    public ProxyTransferModel getProxy() {
        return proxyService.getTransferModel();
    }

    /**
     * An enabled proxy needs a host and a port from 1 to 65535, as the options page checks, else 400.
     * Once stored, the settings-changed event makes the next connection go through it.
     */
    @PutMapping("proxy")
    public void putProxy(@RequestBody ProxyTransferModel model) throws IOException {
        if (model.isEnabled() && Strings.nullToEmpty(model.getHostname()).trim().isEmpty()) {
            throw new BadRequestException(stringResource.getString("proxy.validation.host.required"));
        }
        if (model.isEnabled() && (model.getPort() < 1 || model.getPort() > 65535)) {
            throw new BadRequestException(stringResource.getString("proxy.validation.port.invalid"));
        }
        proxyService.setTransferModel(model);
        eventBus.post(new SettingsChangedEvent(settingStore, settingStore));
    }
}
