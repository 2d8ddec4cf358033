/*
 * Seals and opens settings data with an AES-GCM key built from a String. Everything is packed into
 * one array laid out as a 12-byte IV, a 16-byte tag, then the ciphertext. Each call builds a new
 * JCEAESGCMService, so calls share no cipher state, only the SecureRandom that supplies the IV.
 */
package com.jalvelio.security.jce;

import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.security.CipherEncryptionException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SettingsProtectionService;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

public class JCESettingsProtectionService implements SettingsProtectionService {

    private final SecureRandom secureRandom;

    public JCESettingsProtectionService(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    @Override
    public byte[] getDecryptedData(String key, byte[] encryptedData) throws CipherDecryptionException {
        try {
            // setup AES cipher in GCM mode
            JCEAESGCMService cipher = new JCEAESGCMService(secureRandom);

            byte[] iv = Arrays.copyOf(encryptedData, JCEAESGCMService.GCM_IV_LENGTH);
            byte[] tag = Arrays.copyOfRange(encryptedData, JCEAESGCMService.GCM_IV_LENGTH, JCEAESGCMService.GCM_IV_LENGTH + JCEAESGCMService.GCM_TAG_LENGTH);

            // decrypt the message
            SecureKey secureKey = SecureKey.fromString(key);

            // Ciphertext length is the total minus the 28-byte header, so 33 bytes give 5. Input
            // shorter than 28 bytes makes this negative, and the allocation throws
            // NegativeArraySizeException.
            byte[] clearTextAsBytes = new byte[encryptedData.length - iv.length - tag.length];

            int inputOffset = iv.length + tag.length;
            cipher.decryptGCM(secureKey, iv, tag, encryptedData, inputOffset, clearTextAsBytes.length, clearTextAsBytes, 0);

            return clearTextAsBytes;

        } catch (GeneralSecurityException ex) {
            // This also covers the provider lookup failures that the JCEAESGCMService constructor
            // can throw.
            throw new CipherDecryptionException(ex);
        }
    }

    @Override
    public byte[] getEncryptedData(String key, byte[] clearTextAsBytes) throws CipherEncryptionException {
        try {
            // setup AES cipher in GCM mode
            JCEAESGCMService cipher = new JCEAESGCMService(secureRandom);

            byte[] iv = new byte[JCEAESGCMService.GCM_IV_LENGTH];
            // A fresh random IV for each message, stored in the header so decryption can read it
            // back.
            cipher.nextIvGCM(iv);

            byte[] tag = new byte[JCEAESGCMService.GCM_TAG_LENGTH];

            // encrypt the message
            SecureKey secureKey = SecureKey.fromString(key);

            byte[] encryptedData = new byte[clearTextAsBytes.length + iv.length + tag.length];

            int outputOffset = iv.length + tag.length;
            cipher.encryptGCM(secureKey, iv, tag, clearTextAsBytes, 0, clearTextAsBytes.length, encryptedData, outputOffset);

            // concatenate iv, tag and encrypted message
            System.arraycopy(iv, 0, encryptedData, 0, iv.length);
            // The header is written after encryption because the tag only exists once encryptGCM
            // has filled it.
            System.arraycopy(tag, 0, encryptedData, iv.length, tag.length);

            return encryptedData;

        } catch (GeneralSecurityException ex) {
            throw new CipherEncryptionException(ex);
        }
    }

}
