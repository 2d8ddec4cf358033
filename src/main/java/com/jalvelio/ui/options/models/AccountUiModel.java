/*
 * Holds the account data for the options page. The account itself is read from the account setting
 * on every call. The account limit is fetched from the REST settings map by load and kept until
 * the next load or reload.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.settings.AccountSetting;

import java.util.Map;
import java.util.Optional;

public class AccountUiModel {

    private final RestService restService;
    private final UiPreconditions preconditions;
    private final AccountSetting accountSetting;

    private String limit;

    public AccountUiModel(RestService restService, UiPreconditions preconditions,
                          AccountSetting accountSetting) {
        this.restService = restService;
        this.preconditions = preconditions;
        this.accountSetting = accountSetting;
    }

    public void load() {
        // The thread check runs before the REST call, so a failing check stops the fetch.
        preconditions.checkBackgroundThread();
        Map<String, String> settings = restService.getForObject("settings", Map.class);
        // A missing key leaves limit null, and getAccountLimit then reports an empty Optional.
        limit = settings.get("backup.account.limit");
    }

    public void reload() {
        load();
    }

    public Optional<AccountDto> getAccount() {
        return accountSetting.getAccount();
    }

    public Optional<String> getAccountLimit() {
        return Optional.ofNullable(limit);
    }
}
