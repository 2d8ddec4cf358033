/*
 * Re-encrypts all stored Capita server credentials when the settings key changes from an old value
 * to a new one. The model is loaded through CapitaModelIO. Each user module is decrypted and then
 * encrypted by a CapitaAuthenticationService whose AuthenticationService is a decorator built from
 * the factory and a SettingsKeyCache holding both keys. The rebuilt module map replaces the user
 * map, and the whole model is written back with setModel. A module whose encryption fails keeps
 * its stored entry, so one failure does not stop the others.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationServiceDecorator;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.authentication.InvalidCredentialsException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class CapitaCredentialsServiceImpl implements CredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaCredentialsServiceImpl.class);

    private final CapitaModelIO capitaModelIO;
    private final StringResource strRes;
    private final AuthenticationServiceFactory authenticationServiceFactory;

    @Override
    public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {
        SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);
        // When no model is returned nothing is processed and nothing is written back.
        Optional<CapitaModel> model = capitaModelIO.getModel(new HashMap<>());
        model.ifPresent(m -> reEncryptUserModulesServers(settingsKeyCache, m));
    }

    private void reEncryptUserModulesServers(SettingsKeyCache settingsKeyCache, CapitaModel model) {
        // A new service is built for each call, so it is bound to this call's pair of keys.
        CapitaAuthenticationService authenticationService = new CapitaAuthenticationService(
                new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache), strRes);
        Map<CapitaModule, CapitaUserModuleModel> newUserModulesMap = new HashMap<>();
        model.getUser().forEach((k, v) ->
                newUserModulesMap.put(k, reEncryptModuleServers(model, k, authenticationService)));
        CapitaModel capitaModel = CapitaModel.builder(model).user(newUserModulesMap).build();
        capitaModelIO.setModel(capitaModel);
    }

    private CapitaUserModuleModel reEncryptModuleServers(CapitaModel model, CapitaModule capitaModule,
            CapitaAuthenticationService authenticationService) {
        // Decryption is outside the try, so an unchecked exception from it ends the whole run
        // before setModel is reached.
        CapitaUserModuleModel capitaUserModuleModelDecrypted = authenticationService
                .decryptionServersCredentials(model, capitaModule);
        try {
            CapitaUserModuleModel capitaUserModuleModelEncrypted = authenticationService
                    .encryptServersCredentials(capitaUserModuleModelDecrypted);
            LOGGER.info(MessageFormat.format(strRes.getString("capita.authentication.re.encrypted.credentials"),
                    capitaModule));
            return capitaUserModuleModelEncrypted;
        } catch (IOException | InvalidSettingKeyException | NoSuchAlgorithmException | InvalidCredentialsException e) {
            LOGGER.warn(MessageFormat.format(strRes.getString("capita.authentication.not.re.encrypted.credentials"),
                    capitaModule));
            // The fallback is the module exactly as loaded, still in its old encrypted form, so
            // setModel writes it back unchanged.
            return model.getUser().get(capitaModule);
        }
    }
}
