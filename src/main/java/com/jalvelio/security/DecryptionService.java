package com.jalvelio.security;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Decryption operations over key tables, key lists and GCM data; close() narrows AutoCloseable so
 * it throws no checked exception.
 */
public interface DecryptionService extends AutoCloseable {

	/**
	 * Decrypt data using GCM mode.
	 *
	 * @param key
	 *            Decryption key
	 * @param iv
	 *            Initialisation vector (must match encryption iv)
	 * @param tag
	 *            Authentication tag (must match encryption tag)
	 * @param aad
	 *            Additional, unencrypted authenticated data (must match encryption aad)
	 * @param aadOffset
	 *            Offset into aad data
	 * @param aadLength
	 *            Length of aad data to use
	 * @param data
	 *            Data to be decrypted
	 * @param dataOffset
	 *            Offset into data
	 * @return Size of decrypted data
	 */
	int decryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] aad, int aadOffset, int aadLength, byte[] data, int dataOffset)
			throws CipherDecryptionException;

	/**
	 * Empty means the key matched no entry in the table and was not the stored key itself.
	 */
	Optional<SecureKey> decryptKey(byte[] keyTable, int keyTableSize, SecureKey key) throws CipherDecryptionException;

	/**
	 * numberOfKeys is a short, matching the two-byte count that encryptKeyList writes.
	 */
	ImmutableList<SecureKey> decryptKeyList(SecureKey key, byte[] keyList, short numberOfKeys) throws CipherDecryptionException;

	boolean checkKey(byte[] keyTable, int size, SecureKey key) throws CipherDecryptionException;

	@Override
	void close();
}
