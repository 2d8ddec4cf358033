/*
 * Builds a transparent two-column Swing panel of account labels and values and can refresh them
 * later. The constructor and updateAccountInfo both get their display strings from DtoHelper.
 * DtoHelper falls back to resource strings when no account is given, so the panel can be built
 * before an account is known. Label/value pairs are added in a fixed order, and a plain-text copy
 * of the rows is built in accountInfoText alongside the components. The account-limit row exists
 * only when requested and is filled later through setAccountLimit.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.ValueTextPane;
import com.jalvelio.ui.model.UiStyles;

import java.awt.SystemColor;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AccountInfoPanel extends JPanel
{
    private final StringResource strRes;
    private final UiStyles colors;
    private final ValueTextPane groupNameLabel;
    private final ValueTextPane accountServerLabel;
    private final ValueTextPane storageServerLabel;
    private final ValueTextPane accountNameLabel;
    private final ValueTextPane accountLimitValueLabel;
    /**
     * Filled only during construction, one "label value\r\n" line per row, in the order the rows
     * are added.
     */
    private final StringBuilder accountInfoText;
    
    AccountInfoPanel(StringResource strRes, UiStyles colors, boolean alignValuesRight, boolean showAccountLimit, boolean alternateColour, Optional<AccountDto> account)
    {
        this.strRes = strRes;
        this.colors = colors;
        this.accountInfoText = new StringBuilder();
        
        setOpaque(false);
        
        // Zero insets plus wrapping after two cells put each label in the first column and its
        // value in the second; with alignValuesRight the columns are separated by a gap of 20.
        final MigLayout layout = new MigLayout("ins 0, wrap 2", alignValuesRight ?
            "[]20[align left]" : "", "");
        setLayout(layout);

        final DtoHelper helper = new DtoHelper(account, strRes);
        
        // Each createLabel must be followed by its addValue so that the two-cell wrap keeps each
        // label and its value on the same row.
        add(createLabel("ui.account.info.account.name"));
        accountNameLabel = addValue("username", helper.username.toUpperCase());

        add(createLabel("ui.account.info.group.name"));
        groupNameLabel = addValue("groupname", helper.groupname.toUpperCase());

        add(createLabel("ui.account.info.account.server"));
        accountServerLabel = addValue("account_server", helper.accountServer);

        add(createLabel("ui.account.info.storage.server"));
        storageServerLabel = addValue("storage_server", helper.storageServer);

        if(showAccountLimit)
        {
            add(createLabel("ui.account.info.account.limit"));
            // Shows the placeholder text "MB" until setAccountLimit supplies a value.
            accountLimitValueLabel = addValue("accountLimit", "MB");
        }
        else
            accountLimitValueLabel = null;

        if(alternateColour)
            setBackground(SystemColor.window);
    }

    public void updateAccountInfo(Optional<AccountDto> account)
    {
        final DtoHelper helper = new DtoHelper(account, strRes);
        groupNameLabel.setText(helper.groupname.toUpperCase());
        accountNameLabel.setText(helper.username.toUpperCase());
        accountServerLabel.setText(helper.accountServer);
        storageServerLabel.setText(helper.storageServer);
    }

    private static final class DtoHelper
    {
        private String groupname;
        private String username;
        private String accountServer;
        private String storageServer;

        /**
         * An empty Optional gives the resource fallbacks for the group and both servers and an
         * empty user name; present server addresses pass through ensurePortIsPresent first.
         */
        private DtoHelper(final Optional<AccountDto> account, StringResource strRes)
        {
            this.groupname = account.map(AccountDto::getGroup).orElseGet(
                    () -> strRes.format("ui.account.unknown.group")
            );
            this.username = account.map(AccountDto::getName).orElse("");
            this.accountServer = account.map(AccountDto::getAccountServer).map(this::ensurePortIsPresent).orElse(
                    strRes.getString("ui.account.unknown.accountserver")
            );
            this.storageServer = account.flatMap(AccountDto::getStorageServer).map(this::ensurePortIsPresent).orElse(
                    strRes.getString("ui.account.unknown.storageserver")
            );
        }

        /**
         * Appends ":443" when the address has no colon, so "host" becomes "host:443", while
         * "host:8443" is returned unchanged.
         */
        private String ensurePortIsPresent(String address)
        {
            if(!address.contains(":"))
                return address + ":443";
            else
                return address;
        }
    }
    
    private JLabel createLabel(String resourceName)
    {
        final String text = strRes.getString(resourceName);
        JLabel label = new JLabel(text);
        accountInfoText.append(text).append(" ");
        
        label.setName("#" + resourceName);
        
        return label;
    }
    
    private ValueTextPane addValue(String componentName, String value)
    {
        accountInfoText.append(value).append("\r\n");
        ValueTextPane valueLabel = new ValueTextPane(value);
        valueLabel.setName("#" + componentName);
        valueLabel.setForeground(colors.getOptionsValueForeground());
        
        add(valueLabel);
        return valueLabel;
    }
    
    public void setAccountLimit(String limit)
    {
        // Panels built without the limit row ignore this call.
        if (accountLimitValueLabel == null)
            return;

        accountLimitValueLabel.setText(limit);
    }

    public StringBuilder getAccountInfoText() {
        return accountInfoText;
    }
}
