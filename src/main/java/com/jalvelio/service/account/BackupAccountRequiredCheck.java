package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;

import java.util.Optional;

/**
 * Validates if the backup column is a valid account.
 *
 */
public class BackupAccountRequiredCheck {

  /**
   * The info is captured at construction, so check() sees only what this instance holds.
   */
  private final StringResource strRes;
  private final AccountInfo accountInfo;

  public BackupAccountRequiredCheck(StringResource strRes, AccountInfo accountInfo) {
    this.strRes = strRes;
    this.accountInfo = accountInfo;
  }

  /**
   * Checks if this client is attached to a valid account and returns its credentials when it is.
   */
  public AccountCredentials check() throws BackupAccountRequiredException {
    // An empty Optional means no attached account. That is turned into
    // BackupAccountRequiredException instead of returning null.
    Optional<AccountCredentials> credentialsOptional = accountInfo.getAccountCredentials();
    return credentialsOptional.orElseThrow(() ->
            new BackupAccountRequiredException(strRes));
  }
}
