package com.jalvelio.security;

import com.google.common.collect.ImmutableList;

/**
 * Encryption operations that are the counterpart of DecryptionService; close() narrows
 * AutoCloseable so it throws no checked exception.
 */
public interface EncryptionService extends AutoCloseable {

	SecureKey createRandomKey();

	/**
	 * Gives the IV to use after oldIv, since a GCM IV must not be reused with the same key.
	 */
	byte[] nextIvGCM(byte[] oldIv);

	/**
	 * Encrypt data using GCM mode.
	 *
	 * @param key
	 *            Encryption key
	 * @param iv
	 *            Initialisation vector
	 * @param tag
	 *            Authentication tag
	 * @param aad
	 *            Additional, unencrypted authenticated data
	 * @param aadOffset
	 *            Offset into aad data
	 * @param aadLength
	 *            Length of aad data to use
	 * @param data
	 *            Data to be encrypted
	 * @param dataOffset
	 *            Offset into data
	 * @return Size of encrypted data
	 */
	int encryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] aad, int aadOffset, int aadLength, byte[] data, int dataOffset)
			throws CipherEncryptionException;

	byte[] encryptKeyTable(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException;

	byte[] encryptKeyList(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException;

	@Override
	void close();
}
