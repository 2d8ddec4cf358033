/*
 * Decides whether a remote client's password grants access. The candidate is run through the
 * injected digest, and the digest bytes are turned into a string and compared with the stored
 * password. If that comparison fails, the account service is asked whether the candidate is the
 * account encryption key. Equality and hashing cover all three fields.
 */
package com.jalvelio.network;

import com.jalvelio.dto.remote.ClientValidationResponse;
import com.jalvelio.service.account.AccountService;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Objects;

class CustomLegacyRemoteAccessCheck implements RemoteAccessCheck {
	private final String password;
	private final MessageDigest md5;
	private final AccountService accountService;

	CustomLegacyRemoteAccessCheck(String password, MessageDigest md5, AccountService accountService) {
		this.password = password;
		this.md5 = md5;
		this.accountService = accountService;
	}

	@Override
	public ClientValidationResponse check(String password) {
		var charset = Charset.forName("UTF-8");
		var digest = md5.digest(password.getBytes(charset));
		// A null stored password skips the digest comparison, so only the encryption-key path can
		// succeed. MessageDigest.isEqual does not return early at the first byte that differs.
		var validPassword = (this.password != null && MessageDigest.isEqual(this.password.getBytes(charset),
		        new String(digest, charset).getBytes(charset)))
		        || accountService.validateEncryptionKey(password, false);
		return validPassword ? ClientValidationResponse.VALID_REQUEST : ClientValidationResponse.INVALID_CREDENTIALS;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CustomLegacyRemoteAccessCheck that = (CustomLegacyRemoteAccessCheck) o;
		return Objects.equals(password, that.password) && Objects.equals(md5, that.md5) && Objects.equals(accountService, that.accountService);
	}

	@Override
	public int hashCode() {
		return Objects.hash(password, md5, accountService);
	}

}
