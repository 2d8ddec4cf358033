package com.jalvelio.service.web;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.account.ConnectionSettings;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Account routes: the connected account and the defaults the account wizard starts from.
 */
@RestController
public class AccountController {

    /**
     * Key of the comma-separated custom account fields the account wizard asks for.
     */
    static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";
    static final String DEFAULT_ACCOUNT_NAME = "DEFAULT_ACCOUNT_NAME";

    private final ConfigSettingStore settingStore;
    private final AccountInfoProvider accountInfoProvider;

    @Autowired
    public AccountController(ConfigSettingStore settingStore, AccountInfoProvider accountInfoProvider) {
        this.settingStore = settingStore;
        this.accountInfoProvider = accountInfoProvider;
    }

    /**
     * The account this machine is connected to; AccountNotConnectedException while it has none.
     */
    @GetMapping("account")
    public AccountDto getAccount() {
        return accountInfoProvider.getAccountSettings();
    }

    /**
     * The defaults the account wizard starts from, as the installer's profile set them.
     */
    @GetMapping("defaults")
    public DefaultsDto getDefaults() {
        Map<String, String> values = settingStore.getValues();
        List<String> customFields = Splitter.on(',').trimResults().omitEmptyStrings()
                .splitToList(Strings.nullToEmpty(values.get(CUSTOM_FIELDS)));
        return new DefaultsDto(
                text(values.get(ConnectionSettings.NAME_SERVER_STR)),
                text(values.get(ConnectionSettings.GROUP_NAME_STR)),
                text(values.get(ConnectionSettings.CREATE_KEY_STR)),
                text(values.get(DEFAULT_ACCOUNT_NAME)),
                Boolean.parseBoolean(values.get(ConnectionSettings.CONFIRM_PASSWORD_BOOL)),
                customFields);
    }

    private static Optional<String> text(String value) {
        return Strings.isNullOrEmpty(value) ? Optional.empty() : Optional.of(value);
    }
}
