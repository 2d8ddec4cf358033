/*
 * Low-level cipher operations on raw key bytes, called by KeySecuritySupport: CBC for single
 * 32-byte key-table entries and GCM for whole key lists.
 */
package com.jalvelio.security;

import com.google.common.annotations.VisibleForTesting;

@VisibleForTesting
public interface KeySecurityService {

	/**
	 * Returns the count of bytes written, which KeySecuritySupport adds to its running table
	 * offset, so each entry must fill exactly its 32-byte slot.
	 */
	int encryptKeyEntryCBC(byte[] key, byte[] iv, byte[] data, int dataOffset, byte[] encryptedData, int encDataOffset) throws CipherEncryptionException;

	int decryptKeyEntryCBC(byte[] key, byte[] iv, byte[] data, int dataOffset, byte[] decryptedData, int decDataOffset) throws CipherDecryptionException;

	void encryptKeyListGCM(byte[] key, byte[] iv, byte[] authTag, byte[] plaintext, int ptOffset, int ptLen, byte[] ciphertext, int ctOffset)
			throws CipherEncryptionException;

	void decryptKeyListGCM(byte[] key, byte[] iv, byte[] authTag, byte[] ciphertext, int ctOffset, int ctLen, byte[] plaintext, int ptOffset)
			throws CipherDecryptionException;


}
