package com.jalvelio.service.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.proxy.ProxyTransferModel;

import jakarta.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Turns a transfer model (as stored or as sent by the user interface) into the service model with
 * plain credentials: encrypted credentials are decrypted, and a user name sent without a password
 * keeps the stored password.
 */
@Component
class ProxyDtoToModelConverter implements Converter<ProxyTransferModel, ProxyModel> {
    private final ProxyConverterAuthenticationService authenticationService;

    @Autowired
    ProxyDtoToModelConverter(ProxyConverterAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public ProxyModel convert(@Nonnull ProxyTransferModel dto) {
        // Missing authentication, or a normalisation that yields nothing, gives a null
        // authentication in the model.
        AuthenticationModel authentication = dto.getAuthentication()
            .flatMap(authenticationService::normaliseAuthenticationDtoForService)
            .orElse(null);

        // An absent protocol becomes null. Hostname and port pass through as the transfer model
        // holds them.
        return new ProxyModel(
            dto.isEnabled(),
            dto.getProtocol().orElse(null),
            dto.getHostname(),
            dto.getPort(),
            dto.isAuthenticated(),
            authentication,
            dto.getBypassList()
        );
    }
}
