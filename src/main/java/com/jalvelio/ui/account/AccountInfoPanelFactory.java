/*
 * Spring component that fixes the two AccountInfoPanel flag combinations. The about box gets
 * left-flowing values, no limit row and the window background colour. The account page gets
 * aligned columns and a limit row on the default background.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.model.UiStyles;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AccountInfoPanelFactory
{
    private final StringResource strRes;
    private final UiStyles colors;

    public AccountInfoPanelFactory(StringResource strRes, UiStyles colors) {
        this.strRes = strRes;
        this.colors = colors;
    }

    public AccountInfoPanel createAboutBoxPanel(final Optional<AccountDto> account) {
        return new AccountInfoPanel(strRes, colors, false, false, true, account);
    }

    public AccountInfoPanel createAccountPagePanel(final Optional<AccountDto> account) {
        return new AccountInfoPanel(strRes, colors, true, true, false, account);
    }
}
