/*
 * Wraps a 32-byte key that is compared and hashed by content. Factory methods build one from
 * random bytes or from the SHA-256 digest of a string.
 */
package com.jalvelio.security;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SecureKey {
	/**
	 * EMPTY is built by the private constructor, which skips the 32-byte check, so it holds a
	 * zero-length array.
	 */
	public static final SecureKey EMPTY = new SecureKey();

	private final byte[] key;

	private SecureKey() {
		key = new byte[] {};
	}

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public SecureKey(byte[] key) {
		Preconditions.checkNotNull(key, "key");
		Preconditions.checkArgument(key.length == 32, "256 bit key required");
		// The caller's array is stored as given rather than copied, so later writes to it change
		// this key.
		this.key = key;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP")
	public byte[] getKey() {
		return key;
	}

	@SuppressWarnings("DesignForExtension")
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SecureKey secureKey = (SecureKey) o;
		return Arrays.equals(key, secureKey.key);
	}

	@SuppressWarnings("DesignForExtension")
	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	public static SecureKey createRandom(SecureRandom random) {
		byte[] key = new byte[32];
		random.nextBytes(key);
		return new SecureKey(key);
	}

	public static SecureKey fromString(String key) {
		Preconditions.checkNotNull(key, "key");
		try {
			// Any string yields a 32-byte SHA-256 digest, so the constructor's length check always
			// passes.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] data = digest.digest(key.getBytes(StandardCharsets.UTF_8));
			return new SecureKey(data);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

}
