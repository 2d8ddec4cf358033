/*
 * Holds an Account together with its AccountCredentials in final fields, both set once in the
 * constructor without null checks.
 */
package com.jalvelio.cloud;

public class AccountReceivedEvent {

    private final Account account;
    private final AccountCredentials accountCredentials;

    public AccountReceivedEvent(Account account, AccountCredentials accountCredentials) {
        this.account = account;
        this.accountCredentials = accountCredentials;
    }

    public Account getAccount() {
        return account;
    }

    public AccountCredentials getAccountCredentials() {
        return accountCredentials;
    }
}
