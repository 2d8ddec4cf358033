/*
 * Re-encrypts the stored email notification credentials when the settings key changes. It builds a
 * one-off model IO whose security layer is an authentication decorator over a cache holding both
 * the old and the new key. It then reads the model with decryption and writes it back through the
 * encrypting setModel. A write failure is logged as a warning and never rethrown, so a key change
 * is not aborted by this service.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.authentication.AuthenticationServiceDecorator;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmailNotificationCredentialServiceImpl implements CredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationCredentialServiceImpl.class);
    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final AuthenticationServiceFactory authenticationServiceFactory;
    private final Path emailNotificationModelPath;

    @SuppressWarnings({"ConstructorWithTooManyParameters"})
    EmailNotificationCredentialServiceImpl(final StringResource strRes, final ObjectMapper objectMapper, final FileService fileService, final AuthenticationServiceFactory authenticationServiceFactory, final Path emailNotificationModelPath) {
        this.strRes = strRes;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.emailNotificationModelPath = emailNotificationModelPath;
    }

    @Override
    public void reEncryptCredentials(final String settingsKeyOld, final String settingsKeyNew) {
        // A fresh IO is built here so that its security uses this key cache; the shared IO bean's
        // security is created without it.
        SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);
        final EmailNotificationModelIO emailNotificationModelIO = new EmailNotificationModelIO(objectMapper, fileService, strRes,
                new EmailNotificationSecurity(new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache)),
                emailNotificationModelPath);
        // Passing true decrypts stored encrypted credentials; if the file holds plain credentials,
        // this read already rewrites the file through the encrypting write.
        final Optional<EmailNotificationModel> model = emailNotificationModelIO.getModel(true);
        // A missing or unparsable file, or a model without credentials, skips the write and logs
        // nothing.
        if (model.isPresent() && model.get().getAuthenticationModel().getCredentials().isPresent()) {
            try {
                emailNotificationModelIO.setModel(model.get());
                LOGGER.info(strRes.getString("email.authentication.re.encrypted.credentials"));
            } catch (Exception ex) {
                LOGGER.warn(strRes.getString("email.authentication.not.re.encrypted.credentials"));
            }
        }
    }
}
