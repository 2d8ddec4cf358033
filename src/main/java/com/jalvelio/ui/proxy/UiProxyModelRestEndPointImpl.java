/*
 * Stores and loads proxy settings at the REST path "proxy", using UiProxyModelDtoTranslator to
 * convert in each direction.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.ui.RestService;

import jakarta.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyModelRestEndPointImpl implements UiProxyModelRestEndPoint {
    private final RestService restService;
    private final UiProxyModelDtoTranslator dtoTranslator;

    @Autowired
    UiProxyModelRestEndPointImpl(final RestService restService, final UiProxyModelDtoTranslator dtoTranslator) {
        this.restService = restService;
        this.dtoTranslator = dtoTranslator;
    }

    @Override
    public void put(@Nonnull UiProxyModelContext.ProxyModel model) {
        restService.put("proxy", dtoTranslator.translateToDto(model));
    }

    @Override
    public UiProxyModelContext.ProxyModel get() {
        ProxyTransferModel dataTransferModel = restService.getForObject("proxy", ProxyTransferModel.class);
        // Each call returns a new model with modified set to false and no password.
        return dtoTranslator.translateFromDto(dataTransferModel);
    }
}
