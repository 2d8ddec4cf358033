/*
 * Combines the decryption and encryption services and adds replacement of one key in an encrypted
 * key table.
 */
package com.jalvelio.security;

public interface SecurityService extends DecryptionService, EncryptionService {

	@SuppressWarnings("UnusedReturnValue")
	byte[] changeKey(byte[] list, int listLength, SecureKey oldKey, SecureKey newKey)
			throws KeyNotFoundException, CipherDecryptionException, CipherEncryptionException;

}
