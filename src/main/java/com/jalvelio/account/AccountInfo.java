/*
 * Exposes a backup account through getters only; every property comes back as an Optional that may
 * be empty, except the licences, which come as a plain set of integers.
 */
package com.jalvelio.account;

import com.jalvelio.cloud.AccountCredentials;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface AccountInfo
{
	Optional<String> getAccountGroup();
	Optional<String> getAccountName();
	Optional<UUID> getAccountId();
	Optional<String> getEncryptionKey();
	Optional<String> getAccountPassword();
	Optional<Boolean> getAccountStatus();
	Optional<AccountCredentials> getAccountCredentials();
	Optional<String> getAccountServer();
	Set<Integer> getAccountLicences();
}
