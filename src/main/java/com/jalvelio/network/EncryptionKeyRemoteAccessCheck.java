/*
 * Accepts a remote client only when the account service validates its password as the encryption
 * key. On rejection it answers INVALID_ACCESS_TYPE rather than INVALID_CREDENTIALS, and equality
 * depends only on the shared account service.
 */
package com.jalvelio.network;

import com.jalvelio.dto.remote.ClientValidationResponse;
import com.jalvelio.service.account.AccountService;

import java.util.Objects;

class EncryptionKeyRemoteAccessCheck implements RemoteAccessCheck {

	private final AccountService accountService;

	EncryptionKeyRemoteAccessCheck(AccountService accountService) {
		this.accountService = accountService;
	}

	@Override
	public ClientValidationResponse check(final String password) {
		// The flag is false here as in the two password-based checks, so each check validates the
		// key the same way.
		final boolean validPassword = accountService.validateEncryptionKey(password, false);
		return validPassword ? ClientValidationResponse.VALID_REQUEST : ClientValidationResponse.INVALID_ACCESS_TYPE;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		EncryptionKeyRemoteAccessCheck that = (EncryptionKeyRemoteAccessCheck) o;
		return Objects.equals(accountService, that.accountService);
	}

	@Override
	public int hashCode() {
		return Objects.hash(accountService);
	}

}
