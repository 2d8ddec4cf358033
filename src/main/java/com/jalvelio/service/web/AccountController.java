/*
 * Maps HTTP routes onto three collaborators that the constructor sets once and every request
 * shares. Reads of the connected account go to the account info provider, and the wizard defaults
 * are built from the setting store's key-value map. Task routes pass the deserialized body
 * straight to the account service and answer its returned string unchanged. Check routes turn the
 * service's boolean into an empty response through checked, so the boolean itself never reaches
 * the client.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.service.account.AccountServiceImpl;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.account.ConnectionSettings;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Account routes: the connected account and the defaults the account wizard starts from; the
 * account tasks (create, reconnect, password and key change, settings retrieval), which answer the
 * task id; and the key, password and server checks (204 when right, 400 when wrong).
 */
@RestController
public class AccountController {

    /**
     * Key of the comma-separated custom account fields the account wizard asks for.
     */
    static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";
    /**
     * Setting-store key whose value becomes the default account name; a missing or empty value
     * gives an empty Optional through text.
     */
    static final String DEFAULT_ACCOUNT_NAME = "DEFAULT_ACCOUNT_NAME";

    /**
     * Final references set only by the constructor; the controller keeps no other state, so
     * concurrent requests share nothing but these.
     */
    private final ConfigSettingStore settingStore;
    private final AccountInfoProvider accountInfoProvider;
    private final AccountServiceImpl accountService;

    @Autowired
    public AccountController(ConfigSettingStore settingStore, AccountInfoProvider accountInfoProvider,
            AccountServiceImpl accountService) {
        this.settingStore = settingStore;
        this.accountInfoProvider = accountInfoProvider;
        this.accountService = accountService;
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
        // The map is read once, and every default below is looked up in it by key.
        Map<String, String> values = settingStore.getValues();
        // A missing key becomes "" through nullToEmpty and so an empty list; for example " a,
        // ,b,," splits, trims and drops blanks to [a, b].
        List<String> customFields = Splitter.on(',').trimResults().omitEmptyStrings()
                .splitToList(Strings.nullToEmpty(values.get(CUSTOM_FIELDS)));
        // Boolean.parseBoolean gives false for a missing key and true only for "true" in any
        // letter case.
        return new DefaultsDto(
                text(values.get(ConnectionSettings.SSL_SERVER_STR)),
                text(values.get(ConnectionSettings.GROUP_NAME_STR)),
                text(values.get(ConnectionSettings.CREATE_KEY_STR)),
                text(values.get(DEFAULT_ACCOUNT_NAME)),
                Boolean.parseBoolean(values.get(ConnectionSettings.CONFIRM_PASSWORD_BOOL)),
                customFields);
    }

    /**
     * The JSON body is bound to the request type, and the service's returned string becomes the
     * response body as is.
     */
    @PostMapping("account/create")
    public String createAccount(@RequestBody ConnectAccountRequest request) {
        return accountService.createAccount(request);
    }

    @PostMapping("account/reconnect")
    public String reconnectAccount(@RequestBody ConnectAccountRequest request) {
        return accountService.reconnectAccount(request);
    }

    @PostMapping("account/password-change")
    public String changePassword(@RequestBody ChangePasswordDto dto) {
        return accountService.changePassword(dto);
    }

    @PostMapping("account/key-change")
    public String changeEncryptionKey(@RequestBody ChangePasswordDto dto) {
        return accountService.changeEncryptionKey(dto);
    }

    /**
     * Takes no body; the service call alone decides what is retrieved.
     */
    @PostMapping("account/settings-update")
    public String retrieveSettings() {
        return accountService.retrieveSettings();
    }

    /**
     * The key travels as a query parameter, and this route always passes false as the second
     * argument.
     */
    @GetMapping("account/validate-encryptionKey")
    public ResponseEntity<Void> validateEncryptionKey(@RequestParam String key) {
        return checked(accountService.validateEncryptionKey(key, false));
    }

    /**
     * A required request parameter can come from a form-encoded POST body as well as the query
     * string; whatever the service throws propagates out of the route.
     */
    @PostMapping("account/validate-password")
    public ResponseEntity<Void> validatePassword(@RequestParam String password) throws Exception {
        return checked(accountService.validatePassword(password));
    }

    /**
     * A request without the server parameter fails parameter binding with 400 before the service
     * is called.
     */
    @GetMapping("account/validate-server")
    public ResponseEntity<Void> validateServer(@RequestParam String server) {
        return checked(accountService.validateServer(server));
    }

    /**
     * true answers 204 No Content and false answers 400, both with an empty body.
     */
    private static ResponseEntity<Void> checked(boolean valid) {
        return valid ? ResponseEntity.noContent().build() : ResponseEntity.badRequest().build();
    }

    /**
     * Only null and "" count as absent; a value of one space is kept, because nothing is trimmed.
     */
    private static Optional<String> text(String value) {
        return Strings.isNullOrEmpty(value) ? Optional.empty() : Optional.of(value);
    }
}
