/*
 * Builds AuthenticationServiceImpl instances that share the same four collaborators and differ
 * only in the settings key they carry.
 */
package com.jalvelio.service.authentication;

import com.jalvelio.common.StringResource;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

/**
 * Factory class for AuthenticationService.
 *
 *
 */
public class AuthenticationServiceFactory {

    private final SettingsProtectionService settingsProtectionService;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;
    private final SettingsKeyFactory settingsKeyFactory;

    public AuthenticationServiceFactory(SettingsProtectionService settingsProtectionService,
                                        ObjectMapper objectMapper,
                                        StringResource strRes,
                                        SettingsKeyFactory settingsKeyFactory) {

        this.settingsProtectionService = settingsProtectionService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
        this.settingsKeyFactory = settingsKeyFactory;
    }

    /**
     * The key is wrapped with Optional.of, so a null key throws NullPointerException here; the
     * resulting service uses this one key for both encryption and decryption.
     */
    public AuthenticationService create(String settingsKey) {

        return new AuthenticationServiceImpl(settingsProtectionService, objectMapper, strRes, settingsKeyFactory, Optional.of(settingsKey));
    }

    /**
     * With an empty key, the service asks SettingsKeyFactory for a key each time it encrypts or
     * decrypts.
     */
    public AuthenticationService create() {

        return new AuthenticationServiceImpl(settingsProtectionService, objectMapper, strRes, settingsKeyFactory, Optional.empty());
    }
}
