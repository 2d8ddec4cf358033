package com.jalvelio.service.authentication;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.InvalidSettingKeyException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Authentication data service for encrypting / decrypting authentication data with setting key.
 *
 *
 */
public interface AuthenticationService {

    /**
     * Encrypt authenticationData with setting key.
     *
     * @param authenticationData authentication data to be encrypted
     * @return authentication data with encrypted credentials
     * @throws InvalidSettingKeyException
     * @throws NoSuchAlgorithmException
     * @throws CipherEncryptionException
     * @throws JsonProcessingException
     */
    AuthenticationModel encryptAuthenticationData(AuthenticationModel authenticationData)
            throws InvalidSettingKeyException, NoSuchAlgorithmException, CipherEncryptionException, JsonProcessingException;

    /**
     * Decrypt credentials with settings key.
     *
     * @param authenticationData data containing encrypted credentials
     * @return data containing decrypted credentials
     */
    AuthenticationModel decryptCredentialsData(AuthenticationModel authenticationData);

    /**
     * Replaces the password of the new credentials with the one held by the disk model; the new
     * credentials must arrive with a null or empty password, and the disk model must carry plain
     * or encrypted credentials.
     */
    AuthenticationModel injectCredentialPasswordInfo(
            CredentialsModel credentialsNew, AuthenticationModel authenticationModelDisk) throws IOException,
            InvalidSettingKeyException,
            NoSuchAlgorithmException,
            InvalidCredentialsException;

}
