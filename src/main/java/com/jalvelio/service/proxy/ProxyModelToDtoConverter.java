/*
 * Builds the stored transfer model from the service model field by field, so the two stay in step:
 * a missing hostname becomes null, the port is always wrapped in Optional.of, and only a present
 * authentication goes through the authentication service; an empty one stays empty.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.dto.proxy.ProxyTransferModel;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Turns the service model into the transfer model that is stored, with the credentials encrypted.
 */
@Component
class ProxyModelToDtoConverter implements Converter<ProxyModel, ProxyTransferModel> {
    private final ProxyConverterAuthenticationService authenticationService;

    @Autowired
    ProxyModelToDtoConverter(ProxyConverterAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public ProxyTransferModel convert(@Nonnull ProxyModel model) {
        // Unlike readLegacy's callers, this never leaves the port out: a port of 0 is still
        // written as a present value.
        return new ProxyTransferModel(
            model.isEnabled(),
            model.getProtocol(),
            model.getHostname().orElse(null),
            Optional.of(model.getPort()),
            model.isAuthenticated(),
            model.getAuthentication().map(authenticationService::normaliseAuthenticationModelForDtoUse),
            model.getBypassList()
        );
    }
}
