/*
 * Moves the credentials store to a new settings key: it reads the model with the old key and
 * writes it back encrypted with the new one. If no model can be read with the old key, nothing is
 * written or logged, and write failures only produce a warning.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsReEncryptionService implements CredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsReEncryptionService.class);

    private final CredentialsManagerIOService credentialsManagerIOService;
    private final StringResource strRes;

    public CredentialsReEncryptionService(CredentialsManagerIOService credentialsManagerIOService,
                                          StringResource strRes) {
        this.credentialsManagerIOService = credentialsManagerIOService;
        this.strRes = strRes;
    }

    @Override
    public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {
        Optional<CredentialsManagerModel> model = credentialsManagerIOService.getModel(settingsKeyOld);

        if (model.isPresent()) {
            try {
                credentialsManagerIOService.setModel(model.get(), settingsKeyNew);
                LOGGER.info(strRes.getString("credentials.store.re.encrypted"));
            } catch (IOException e) {
                LOGGER.warn(strRes.getString("credentials.store.not.re.encrypted"));
            }
        }
    }
}
