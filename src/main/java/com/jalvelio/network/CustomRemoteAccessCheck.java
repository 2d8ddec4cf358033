/*
 * Grants remote access when the candidate equals the configured password byte for byte, or else
 * when the account service accepts it as the encryption key. A rejected candidate yields
 * INVALID_CREDENTIALS.
 */
package com.jalvelio.network;

import com.jalvelio.dto.remote.ClientValidationResponse;
import com.jalvelio.service.account.AccountService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

class CustomRemoteAccessCheck implements RemoteAccessCheck {
	private final String password;
	private final AccountService accountService;

	CustomRemoteAccessCheck(final String password, final AccountService accountService) {
		this.password = password;
		this.accountService = accountService;
	}

	@Override
	public ClientValidationResponse check(String password) {
		final var validPassword = passwordMatches(password)
		        || accountService.validateEncryptionKey(password, false);
		return validPassword ? ClientValidationResponse.VALID_REQUEST : ClientValidationResponse.INVALID_CREDENTIALS;
	}

	/**
	 * Two nulls count as a match and exactly one null as a mismatch. Two non-null strings are
	 * compared as UTF-8 bytes with MessageDigest.isEqual, which does not stop at the first
	 * differing byte.
	 */
	private boolean passwordMatches(String candidate) {
		if (this.password == null || candidate == null) {
			return this.password == candidate;
		}
		return MessageDigest.isEqual(this.password.getBytes(StandardCharsets.UTF_8),
		        candidate.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CustomRemoteAccessCheck that = (CustomRemoteAccessCheck) o;
		return Objects.equals(password, that.password) && Objects.equals(accountService, that.accountService);
	}

	@Override
	public int hashCode() {
		return Objects.hash(password, accountService);
	}

}
