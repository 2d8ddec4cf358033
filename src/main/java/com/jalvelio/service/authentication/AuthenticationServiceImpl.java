/*
 * Encrypts and decrypts the credentials inside an AuthenticationModel with a settings key, and
 * rebuilds a model for a new username from credentials stored on disk. Credentials are serialised
 * to JSON bytes with the ObjectMapper, encrypted by SettingsProtectionService and carried as a
 * Base64 string. Decryption runs the same path backwards. The key comes from the constructor's
 * Optional when present, and otherwise from SettingsKeyFactory at each encrypt or decrypt. The
 * public methods never edit the model passed in; they either return it as is or build a new one.
 */
package com.jalvelio.service.authentication;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication data service implementation.<BR>
 *
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationService.class);

    private final SettingsProtectionService settingsProtectionService;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;
    private final SettingsKeyFactory settingsKeyFactory;
    /**
     * When this is empty, the key is looked up from settingsKeyFactory for each operation instead
     * of being fixed for this instance.
     */
    private final Optional<String> settingsKey;

    @VisibleForTesting
    public AuthenticationServiceImpl(SettingsProtectionService settingsProtectionService,
                                     ObjectMapper objectMapper,
                                     StringResource strRes,
                                     SettingsKeyFactory settingsKeyFactory,
                                     Optional<String> settingsKey) {

        this.settingsProtectionService = settingsProtectionService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
        this.settingsKeyFactory = settingsKeyFactory;
        this.settingsKey = settingsKey;
    }

    /**
     * Encrypt credentials.
     */
    private byte[] getEncryptedAuthenticationData(CredentialsModel credentials)
            throws InvalidSettingKeyException, NoSuchAlgorithmException, CipherEncryptionException, JsonProcessingException {

        // Credentials are encrypted in their JSON form, so generateCredentials must read back the
        // same CredentialsModel shape.
        byte[] text = objectMapper.writeValueAsBytes(credentials);
        String key = this.settingsKey.orElse(settingsKeyFactory.getKey());

        return settingsProtectionService.getEncryptedData(key, text);
    }

    /**
     * Plain credentials win over the encrypted string when both are set, and only they are checked
     * for a null username or password. Otherwise the encrypted string is decrypted with no such
     * check. A model with neither throws InvalidCredentialsException.
     */
    private CredentialsModel getCredentialsModel(AuthenticationModel authenticationData) throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {

        Optional<CredentialsModel> optionalCredentialsModel = authenticationData.getCredentials();
        Optional<String> optionalCredentialsEncrypted = authenticationData.getCredentialsEncrypted();

        if (optionalCredentialsModel.isPresent()) {
            validateCredentials(optionalCredentialsModel.get());
            return optionalCredentialsModel.get();
        } else if (optionalCredentialsEncrypted.isPresent()) {
            return generateCredentials(optionalCredentialsEncrypted.get());
        } else {
            throw new InvalidCredentialsException(strRes.getString("authentication.invalid.credentials"));
        }
    }

    private void validateCredentials(CredentialsModel credentials) throws InvalidCredentialsException {

        if (credentials.getPassword() == null || credentials.getUsername() == null) {
            throw new InvalidCredentialsException(strRes.getString("authentication.invalid.credentials"));
        }
    }

    private CredentialsModel generateCredentials(String credentialsEncryptedString) throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException {

        // The string must be Base64 as produced by encryptAuthenticationData; the decoder throws
        // IllegalArgumentException for anything else.
        byte[] credentialsEncrypted = Base64.getDecoder().decode(credentialsEncryptedString);
        String key = this.settingsKey.orElse(settingsKeyFactory.getKey());
        byte[] credentials = settingsProtectionService.getDecryptedData(key, credentialsEncrypted);

        return objectMapper.readValue(credentials, CredentialsModel.class);
    }

    @Override
    public AuthenticationModel encryptAuthenticationData(AuthenticationModel authenticationData)
            throws InvalidSettingKeyException, NoSuchAlgorithmException, CipherEncryptionException, JsonProcessingException {

        Optional<CredentialsModel> optionalCredentials = authenticationData.getCredentials();

        if (optionalCredentials.isPresent()) {

            CredentialsModel credentials = optionalCredentials.get();
            byte[] credentialsEncrypted = getEncryptedAuthenticationData(credentials);

            // Only the Base64 ciphertext is set on the new model, so the plain credentials are not
            // set on the returned object.
            return new AuthenticationModel.Builder()
                    .credentialsEncrypted(Base64.getEncoder().encodeToString(credentialsEncrypted))
                    .build();
        }

        // Without plain credentials there is nothing to encrypt, so the same instance is returned,
        // including any encrypted string it already holds.
        return authenticationData;
    }

    @Override
    public AuthenticationModel decryptCredentialsData(AuthenticationModel authenticationData) {

        // Any exception thrown while decoding, decrypting or parsing is caught here, so callers
        // receive a model flagged with decryptionError instead of an exception.
        try {

            Optional<String> optionalCredentialsEncrypted = authenticationData.getCredentialsEncrypted();

            if (!optionalCredentialsEncrypted.isPresent()) {

                return authenticationData;
            }

            CredentialsModel decryptedAuthentication = generateCredentials(optionalCredentialsEncrypted.get());

            return new AuthenticationModel.Builder()
                    .credentials(decryptedAuthentication)
                    .build();

        } catch (Exception ex) {

            LOGGER.error(strRes.getString("authentication.failed.decrypt"), ex);

            return new AuthenticationModel.Builder()
                    .decryptionError(true)
                    .build();
        }

    }

    @Override
    public AuthenticationModel injectCredentialPasswordInfo(
            CredentialsModel credentialsNew,
            AuthenticationModel authenticationModelDisk) throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {

        // This fails with IllegalStateException before any disk data is read; the password in the
        // result is taken only from the disk credentials.
        Preconditions.checkState(Strings.isNullOrEmpty(credentialsNew.getPassword())); // new raw password must be empty

        CredentialsModel credentialsDisk = getCredentialsModel(authenticationModelDisk);

        final String usernameNew = credentialsNew.getUsername();
        final Optional<String> credentialsEncryptedDisk = authenticationModelDisk.getCredentialsEncrypted();

        // Example: new username alice and disk credentials for alice with an encrypted string
        // present give alice, the disk password and that same encrypted string. New username bob,
        // or a disk model holding only plain credentials, gives the new username with the disk
        // password and no encrypted string.
        if (usernameNew.equals(credentialsDisk.getUsername()) && credentialsEncryptedDisk.isPresent()) {

            // same user: keep the already encrypted credentials from disk
            return new AuthenticationModel.Builder()
                    .credentials(new CredentialsModel(usernameNew, credentialsDisk.getPassword()))
                    .credentialsEncrypted(credentialsEncryptedDisk.get())
                    .build();

        } else {

            return new AuthenticationModel.Builder()
                    .credentials(new CredentialsModel(usernameNew, credentialsDisk.getPassword()))
                    .build();
        }

    }
}
