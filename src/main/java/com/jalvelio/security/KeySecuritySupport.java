package com.jalvelio.security;

import com.jalvelio.common.Memory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;

/**
 * Provides supporting methods for {@link SecurityService}. Very specialised for now, only to be used in this implementation.
 */
@VisibleForTesting
public class KeySecuritySupport {

	private final SecureRandom random;
	private final MessageDigest sha256;
	private final KeySecurityService securityService;
	/**
	 * These IV and tag buffers are reused on every call, so an instance must not be shared across
	 * threads.
	 */
	private final byte[] cbc_iv;
	private final byte[] gcm_iv;
	private final byte[] gcm_tag;

	public KeySecuritySupport(SecureRandom random, KeySecurityService securityService) throws NoSuchAlgorithmException {
		this.cbc_iv = new byte[16];
		this.gcm_iv = new byte[12];
		this.gcm_tag = new byte[16];
		this.random = random;
		this.sha256 = MessageDigest.getInstance("SHA-256");
		this.securityService = securityService;
	}

	/**
	 * Build a key table: the SHA-256 hash of {@code key}, a random IV, and {@code key} encrypted once with each key in the list. Keep in mind
	 * that only the encrypted output is returned - the {@code keys} and {@code key} arguments do not have their data changed.
	 *
	 * @param key
	 *            Key to be stored in the table
	 * @param keys
	 *            Keys that each encrypt the stored key
	 * @return Encrypted key table
	 */
	public byte[] encryptKeyTable(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException {
		Preconditions.checkNotNull(key, "key");
		Preconditions.checkNotNull(keys, "keys");
		Preconditions.checkArgument(key.getKey().length == 32);
		Preconditions.checkArgument(keys.size() > 0 && keys.size() <= 127);
		for (SecureKey secureKey : keys) {
			Preconditions.checkNotNull(secureKey);
			Preconditions.checkArgument(secureKey.getKey().length == 32);
		}

		// Layout is a 32-byte hash, a 16-byte IV, then 32 bytes per key, e.g. 3 keys give 48 + 96
		// = 144 bytes.
		byte[] encrypted = Memory.newByteArray(32 + 16 + 32 * keys.size());
		// The hash lets a decrypted entry be recognised without storing the key in plain form.
		byte[] hash = sha256.digest(key.getKey());
		System.arraycopy(hash, 0, encrypted, 0, 32);
		// A single IV is shared by every entry in the table.
		random.nextBytes(cbc_iv);
		System.arraycopy(cbc_iv, 0, encrypted, 32, cbc_iv.length);
		int offset = 32 + 16;
		for (SecureKey providedKey : keys) {
			// Each entry is assumed to be 32 bytes, the size that decryptKey reads back per entry.
			offset += securityService.encryptKeyEntryCBC(providedKey.getKey(), cbc_iv, key.getKey(), 0, encrypted, offset);
		}
		return encrypted;
	}

	/**
	 * Check this key exists in keyTable as either an encryption key within the table, or as an indicator key
	 *
	 * @param keyTable Table of encrypted keys
	 * @param keyTableLength Number of bytes within <code>keyTable</code> to consider
	 * @param key Key to test
	 * @return true if this is a valid key for this keyTable, otherwise false
	 */
	public boolean checkKey(byte[] keyTable, int keyTableLength, SecureKey key) throws CipherDecryptionException {
		return decryptKey(keyTable, keyTableLength, key).isPresent();
	}

	/**
	 * Check to see which one of the keys within keyTable matches key, and return a decrypted version of that key.
	 *
	 * @param keyTable
	 *            Table of encrypted keys
	 * @param keyTableLength
	 *            Number of bytes within <code>keyTable</code> to consider
	 * @param key
	 *            Key to test
	 * @return A decrypted key if found, otherwise an empty Optional
	 */
	@VisibleForTesting
	public Optional<SecureKey> decryptKey(byte[] keyTable, int keyTableLength, SecureKey key) throws CipherDecryptionException {
		Preconditions.checkNotNull(keyTable, "keyTable");
		Preconditions.checkNotNull(key, "key");
		// At least one entry is required, and the length must be a whole number of 32-byte entries
		// after the header.
		Preconditions.checkArgument(keyTableLength > 32 + 16);
		Preconditions.checkArgument((keyTableLength - 32 - 16) % 32 == 0);

		System.arraycopy(keyTable, 32, cbc_iv, 0, 16);
		int n = (keyTableLength - 32 - 16) / 32;
		byte[] decrypted = new byte[32];
		for (int i = 0; i < n; i++) {
			securityService.decryptKeyEntryCBC(key.getKey(), cbc_iv, keyTable, 32 + 16 + i * 32, decrypted, 0);
			// A wrong key yields garbage, so a match with the header hash is the only test of
			// success.
			if (checkKey(keyTable, decrypted)) {
				return Optional.of(new SecureKey(decrypted));
			}
		}
		// Falls back to treating the given key as the stored key itself, for when it is not one of
		// the encrypting keys.
		if (checkKey(keyTable, key.getKey())) {
			return Optional.of(key);
		}
		return Optional.empty();
	}

	/**
	 * Replace oldKey with newKey on keyTable, and return the new keyTable. Every entry that decrypts correctly with oldKey is re-encrypted
	 * with newKey.
	 *
	 * @param keyTable
	 *            Table of keys
	 * @param keyTableLength
	 *            Valid length within keyTable to use
	 * @param oldKey
	 *            Outgoing key
	 * @param newKey
	 *            Replacement key
	 * @return New keyTable
	 */
	public byte[] changeKey(byte[] keyTable, int keyTableLength, SecureKey oldKey, SecureKey newKey)
			throws KeyNotFoundException, CipherEncryptionException, CipherDecryptionException {
		Preconditions.checkNotNull(keyTable, "keyTable");
		Preconditions.checkNotNull(oldKey, "oldKey");
		Preconditions.checkNotNull(newKey, "newKey");
		Preconditions.checkArgument(keyTableLength > 32 + 16);
		Preconditions.checkArgument((keyTableLength - 32 - 16) % 32 == 0);

		// The input table is left unchanged; entries that do not match are copied through as they
		// are.
		byte[] newKeyTable = Arrays.copyOf(keyTable, keyTableLength);
		System.arraycopy(keyTable, 32, cbc_iv, 0, 16);
		int n = (keyTableLength - 32 - 16) / 32;
		byte[] decrypted = new byte[32];
		boolean found = false;
		for (int i = 0; i < n; i++) {
			int offset = 32 + 16 + i * 32;
			securityService.decryptKeyEntryCBC(oldKey.getKey(), cbc_iv, keyTable, offset, decrypted, 0);
			if (checkKey(keyTable, decrypted)) {
				// Re-encrypts with the same IV, so the table header stays valid for entries that
				// did not change.
				securityService.encryptKeyEntryCBC(newKey.getKey(), cbc_iv, decrypted, 0, newKeyTable, offset);
				found = true;
			}
		}
		if (!found) {
			throw new KeyNotFoundException();
		}
		return newKeyTable;
	}

	/**
	 * Check this decrypted key is correct and matches the hash at the start of the table
	 *
	 * @param keyTable Table of encrypted keys
	 * @param key Candidate key
	 * @return true if this is a valid key for this keyTable, otherwise false
	 */
	private boolean checkKey(byte[] keyTable, final byte[] key) {
		// Compares only the first 32 bytes of the table, which hold the hash.
		byte[] hash = sha256.digest(key);
		for (int i = 0; i < 32; i++) {
			if (keyTable[i] != hash[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Encrypt a list of keys in a GCM mode
	 * 
	 * @param key
	 *            Encryption Key
	 * @param keys
	 *            List of keys to encrypt
	 * @return Encrypted list of keys
	 */
	public byte[] encryptKeyList(SecureKey key, ImmutableList<SecureKey> keys) throws CipherEncryptionException {
		// Header is a 2-byte count, a 12-byte GCM IV and a 16-byte tag; 2 keys give 30 + 64 = 94
		// bytes.
		int keyOffset = 2 + 12 + 16;
		byte[] encrypted = Memory.newByteArray(keyOffset + 32 * keys.size());

		// The count is truncated to a short, so lists of more than 32767 keys would store a wrong
		// count.
		short listSize = (short) keys.size();
		encrypted[0] = (byte) ((listSize >>> 8) & 0xFF);
		encrypted[1] = (byte) ((listSize >>> 0) & 0xFF);

		random.nextBytes(gcm_iv);
		System.arraycopy(gcm_iv, 0, encrypted, 2, 12);
		byte[] source = Memory.newByteArray(32 * keys.size());
		for (int i = 0; i < keys.size(); i++) {
			System.arraycopy(keys.get(i).getKey(), 0, source, 32 * i, 32);
		}

		securityService.encryptKeyListGCM(key.getKey(), gcm_iv, gcm_tag, source, 0, source.length, encrypted, keyOffset);

		// The tag exists only after encryption, so it is copied in last.
		System.arraycopy(gcm_tag, 0, encrypted, 2 + 12, 16);

		return encrypted;
	}

	/**
	 * Decrypt an encrypted list of keys using an (presumably) existing key
	 * 
	 * @param key
	 *            Decryption Key
	 * @param input
	 *            Encrypted list of keys
	 * @param count
	 *            Number of keys in the list
	 * @return A list of keys
	 */
	public ImmutableList<SecureKey> decryptKeyList(SecureKey key, byte[] input, short count) throws CipherDecryptionException {
		// Input starts at the IV, because the caller strips the 2-byte count and passes it
		// separately as count.
		int keyOffset = 12 + 16;

		// A zero or negative count, or input too short, is reported as an integrity failure before
		// any cipher work.
		if (count < 1 || (32 * count) + keyOffset > input.length) {
			throw new CipherDecryptionException(new CipherIntegrityException());
		}

		System.arraycopy(input, 0, gcm_iv, 0, 12);
		System.arraycopy(input, keyOffset - 16, gcm_tag, 0, 16);
		byte[] destination = Memory.newByteArray(32 * count);

		securityService.decryptKeyListGCM(key.getKey(), gcm_iv, gcm_tag, input, keyOffset, 32 * count, destination, 0);

		ImmutableList.Builder<SecureKey> builder = ImmutableList.builder();
		for (int i = 0; i < count; i++) {
			// Each key gets its own copy, so the keys do not share the decryption buffer.
			builder.add(new SecureKey(Arrays.copyOfRange(destination, 32 * i, 32 * (i + 1))));
		}

		return builder.build();
	}

}
