/*
 * Records which server a restore should use and resolves it on demand. The source is none, the
 * current account's last known mirror server, or a custom server set separately. getServer checks
 * that the chosen source has the data it needs and throws IllegalStateException when it does not.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.settings.AccountSetting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Optional;

public class MirrorRestoreUIModel {
    private final AccountSetting accountSetting;

    public enum RestoreSource {
        NONE, LAST_KNOWN, CUSTOM
    }

    /**
     * Starts as NONE, so getServer returns empty until setLocation picks another source.
     */
    private RestoreSource source = RestoreSource.NONE;
    private String customServer;

    public MirrorRestoreUIModel(AccountSetting accountSetting) {
        this.accountSetting = accountSetting;
    }

    public RestoreSource getSource() {
        return source;
    }

    public void setLocation(RestoreSource location) {
        source = location;
    }

    public Optional<String> getServer() {
        switch (source) {
            case NONE:
                return Optional.empty();
            case LAST_KNOWN:
                Optional<AccountDto> account = accountSetting.getAccount();
                // LAST_KNOWN needs a stored account; its mirror server may itself be empty.
                Preconditions.checkState(account.isPresent(), "Account should be present");
                return account.get().getMirrorServer();
            case CUSTOM:
                // CUSTOM needs a non-null, non-empty value from setCustomServer; null or an empty
                // string throws.
                Preconditions.checkState(!Strings.isNullOrEmpty(customServer), "Custom server should be present");
                return Optional.of(customServer);
            default:
                // Reached only by an enum constant that has no case above.
                throw new IllegalStateException("Unknown restore source");
        }
    }

    public void setCustomServer(String customServer) {
        this.customServer = customServer;
    }
}
