package com.jalvelio.security;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Checked IOException that wraps a failure to encrypt, mirroring the decryption exception.
 */
public class CipherEncryptionException extends IOException {

	CipherEncryptionException(@SuppressWarnings("SameParameterValue") CipherIntegrityException cause) {
		super(cause);
	}

	/**
	 * An out-of-range index during encryption is reported as an encryption failure rather than
	 * escaping as an unchecked error.
	 */
	public CipherEncryptionException(ArrayIndexOutOfBoundsException cause) {
		super(cause);
	}

	/**
	 * A failure reported by the native OpenSSL encryption, wrapped like the local integrity failure.
	 */
	CipherEncryptionException(com.jalvelio.security.openssl.CipherIntegrityException cause) {
		super(cause);
	}

	@VisibleForTesting
	public CipherEncryptionException(GeneralSecurityException cause) {
		super(cause);
	}

}
