/*
 * Immutable event that carries the changed AccountDto, which receivers read through getAccount.
 */
package com.jalvelio.ui.account;

import com.jalvelio.dto.account.AccountDto;

public class AccountDtoChangedEvent {

    private final AccountDto account;

    public AccountDtoChangedEvent(AccountDto account) {
        this.account = account;
    }

    public AccountDto getAccount() {
        return account;
    }
}
