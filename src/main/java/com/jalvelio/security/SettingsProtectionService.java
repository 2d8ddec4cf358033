/*
 * Encrypts and decrypts settings bytes under a string argument, reporting failures as cipher
 * exceptions.
 */
package com.jalvelio.security;

import java.security.NoSuchAlgorithmException;

public interface SettingsProtectionService {
	byte[] getEncryptedData(String s, byte[] decrypted) throws CipherEncryptionException, NoSuchAlgorithmException;
	byte[] getDecryptedData(String s, byte[] encrypted) throws CipherDecryptionException, NoSuchAlgorithmException;
}
