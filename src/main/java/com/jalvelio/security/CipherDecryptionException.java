package com.jalvelio.security;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Checked IOException that wraps a failure to decrypt, so callers on I/O paths can handle it with
 * their other stream errors.
 */
public class CipherDecryptionException extends IOException {

	/**
	 * Package-private; the code shown only ever passes an integrity failure from inside this
	 * package.
	 */
	CipherDecryptionException(@SuppressWarnings("SameParameterValue") CipherIntegrityException cause) {
		super(cause);
	}

	/**
	 * A failure reported by the native OpenSSL decryption, wrapped like the local integrity failure.
	 */
	CipherDecryptionException(com.jalvelio.security.openssl.CipherIntegrityException cause) {
		super(cause);
	}

	@VisibleForTesting
	public CipherDecryptionException(GeneralSecurityException cause) {
		super(cause);
	}
}
