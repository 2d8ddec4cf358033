package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * A StoragePlatformException fixed to HTTP 404 with the AccountNotFound error code.
 */
public class AccountNotFoundException extends StoragePlatformException {

    /**
     * Constructor from Account Server responses
     *
     * @param strRes    the strings context
     * @param accountId the ID of the account that was not found
     */
    public AccountNotFoundException(StringResource strRes, UUID accountId) {
        super(404, StoragePlatformError.AccountNotFound.getCode(),
                MessageFormat.format(strRes.getString("backup.account.0.does.not.exist"), accountId));
    }

    /**
     * Names the account as group and name joined by a backslash, for example "sales\\bob".
     */
    public AccountNotFoundException(StringResource strRes, String accountGroup, String accountName) {
        super(404, StoragePlatformError.AccountNotFound.getCode(),
                MessageFormat.format(strRes.getString("backup.account.0.does.not.exist"), accountGroup + "\\" + accountName));
    }
}
