/*
 * Decides per username whether a remote tunnel client may proceed; the manager builds one from
 * settings and stores it in the tunnel context.
 */
package com.jalvelio.network;

import com.jalvelio.dto.remote.ClientValidationResponse;
import com.jalvelio.service.account.AccountService;

import java.security.MessageDigest;

interface RemoteAccessCheck {

    ClientValidationResponse check(String username);

    /**
     * Both constants ignore the username: one rejects every client, the other accepts every
     * request.
     */
    RemoteAccessCheck DENY_ALL = u -> ClientValidationResponse.INVALID_ACCESS_TYPE;

    RemoteAccessCheck STORAGE_PLATFORM = u -> ClientValidationResponse.VALID_REQUEST;

    static RemoteAccessCheck custom(String password, AccountService accountService) {
        return new CustomRemoteAccessCheck(password, accountService);
    }

    static RemoteAccessCheck customLegacy(String passwordMd5, MessageDigest md5, AccountService accountService) {
        return new CustomLegacyRemoteAccessCheck(passwordMd5, md5, accountService);
    }

    static RemoteAccessCheck encryptionKeyAccessCheck(AccountService accountService) {
        return new EncryptionKeyRemoteAccessCheck(accountService);
    }
}
