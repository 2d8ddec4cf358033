/*
 * Reads and writes the email notification model as JSON in a single file, routing credentials
 * through the security layer. A read returns empty when the file is missing or cannot be read or
 * mapped, and with checkAuthentication it decrypts an encrypted form. Every write encrypts first
 * and then replaces the file. A decrypting read of a file holding plain credentials also persists
 * the model through the encrypting write. adjustAuthenticationModel fills a blank incoming
 * password from the model on disk.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmailNotificationModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationModelIO.class);

    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final EmailNotificationSecurity emailNotificationSecurity;


    private final Path emailNotificationModelPath;

    @SuppressWarnings("ConstructorWithTooManyParameters")
    EmailNotificationModelIO(final ObjectMapper objectMapper, final FileService fileService, final StringResource strRes, final EmailNotificationSecurity emailNotificationSecurity,
                             final Path emailNotificationModelPath) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.emailNotificationSecurity = emailNotificationSecurity;
        this.emailNotificationModelPath = emailNotificationModelPath;
    }

    Optional<EmailNotificationModel> getModel(final boolean checkAuthentication) {
        try {
            // A missing file is a normal empty result and is not logged.
            if (!fileService.exists(emailNotificationModelPath)) {
                return Optional.empty();
            }
            byte[] emailBytes = fileService.readAllBytes(emailNotificationModelPath);
            // Jackson mapping errors are IOExceptions, so a malformed file is logged with the
            // model name and read as empty.
            final EmailNotificationModel model = objectMapper.readValue(emailBytes, EmailNotificationModel.class);
            if (checkAuthentication) {
                return Optional.of(addDecryptedAuthentication(model));
            }
            return Optional.of(model);
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), EmailNotificationMetaInfo.MODEL_NAME), ex);
        }
        return Optional.empty();
    }


    private EmailNotificationModel addDecryptedAuthentication(final EmailNotificationModel model) {
        final AuthenticationModel authenticationModel = model.getAuthenticationModel();
        // Plain credentials on disk are written back encrypted, yet the model returned is the one
        // just read, still holding them; with only an encrypted form the decrypted copy is
        // returned; with neither the model is unchanged.
        if (authenticationModel.getCredentials().isPresent()) {
            updateModel(model);
        } else if (authenticationModel.getCredentialsEncrypted().isPresent()) {
            return emailNotificationSecurity.decryptAuthenticationData(model);
        }
        return model;
    }

    private void updateModel(final EmailNotificationModel model) {
        // Failures are only logged, so a read that tries to persist credentials still returns its
        // model.
        try {
            setModel(model);
        } catch (Exception ex) {
            // Any non-IO exception is reported as an encryption failure, an IOException as a
            // failure to write the JSON file.
            if (!(ex instanceof IOException)) {
                LOGGER.error(strRes.getString("authentication.failed.encrypt"));
            } else {
                LOGGER.error(MessageFormat.format(strRes.getString("json.failed.create.0"), EmailNotificationMetaInfo.MODEL_NAME));
            }
        }
    }

    void setModel(final EmailNotificationModel model) throws Exception {
        // Encryption runs before the write, and its exceptions reach the caller with no file
        // touched.
        writeModel(emailNotificationSecurity.encryptAuthenticationData(model));
    }

    private void writeModel(final EmailNotificationModel model) throws IOException {
        // The old file is removed before writing, so a failing write leaves no model file and the
        // next read returns empty.
        fileService.deleteIfExists(emailNotificationModelPath);
        fileService.write(emailNotificationModelPath, objectMapper.writeValueAsBytes(model));
    }

    EmailNotificationModel adjustAuthenticationModel(final EmailNotificationModel modelNew) throws Exception {
        final Optional<CredentialsModel> credentials = modelNew.getAuthenticationModel().getCredentials();
        // A null or empty password counts as blank; for example, a model with a username but no
        // password takes the password information from the stored model.
        if (credentials.isPresent() && Strings.isNullOrEmpty(credentials.get().getPassword())) {
            final Optional<EmailNotificationModel> optionalModelDisk = getModel(false);
            // Read without decryption; with no usable file an empty built model stands in, and the
            // injection works against that.
            final EmailNotificationModel modelDisk = optionalModelDisk.orElse(new EmailNotificationModel.Builder().build());
            return emailNotificationSecurity.injectAuthenticationModel(modelNew, modelDisk);
        }
        return modelNew;
    }

    byte[] toBytes() throws IOException {
        // Reads without decryption, so credentials are serialized as stored, and the Optional
        // result itself is what gets serialized.
        return objectMapper.writeValueAsBytes(getModel(false));
    }
}
