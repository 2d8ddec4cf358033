package com.jalvelio.service.account;

import com.jalvelio.account.BackupAccountDisabledException;
import com.jalvelio.cloud.Account;
import com.jalvelio.common.StringResource;

/**
 * Checks if the backup account is enabled.
 *
 */
public interface BackupAccountEnabledCheck {

    /**
     * A non-operational check; it never fails.
     */
    BackupAccountEnabledCheck DISABLED = (account) -> {};

    /**
     * Throws if the account has backup disabled; DISABLED never throws.
     */
    void check(Account account) throws BackupAccountDisabledException;

    /**
     * Localized strings are bound once here and reused on every check.
     */
    static BackupAccountEnabledCheck enabled(StringResource strRes) {
        return account -> {
            if (! account.isBackupEnabled()) {
                throw new BackupAccountDisabledException(strRes);
            }
        };
    }
}
