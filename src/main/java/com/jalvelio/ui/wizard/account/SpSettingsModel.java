/*
 * Holds the server address, group name and group key entered on the settings page. It also derives
 * prefill values from DefaultsDto and checks each field's input. Absent defaults become empty
 * text. Validation raises ValidationException carrying a UiText resource, which the page turns
 * into its warning text.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpSettingsModel {

    private final DefaultsDto defaults;
    private String accountServerName;
    private String backupGroupName;
    /**
     * Kept as a char array, like the password field's output. toString leaves it out, so log
     * output does not include it.
     */
    private char[] backupGroupCreateKey;

    SpSettingsModel(DefaultsDto defaults){
        this.defaults = defaults;
    }
    String defaultAccountServerName() {
        String defaultAccount = defaults.getAccountServer().orElse("");
        // Only a trailing ":443" is removed, at the last colon. "host:443" becomes "host", while
        // "host:8443" is kept as is.
        if(!Strings.isNullOrEmpty(defaultAccount) && defaultAccount.endsWith(":443")){
            defaultAccount = defaultAccount.substring(0, defaultAccount.lastIndexOf(":"));
        }
        return defaultAccount;
    }
    String defaultBackupGroupName() {
        return defaults.getAccountGroupName().orElse("");
    }
    char[] defaultBackupGroupCreateKey() {
        // An absent key gives an empty array, never null.
        return defaults.getAccountGroupKey().orElse("").toCharArray();
    }

    String getAccountServerName() {
        return accountServerName;
    }
    void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }
    String getBackupGroupName() {
        return backupGroupName;
    }
    void setBackupGroupName(String backupGroupName) {
        this.backupGroupName = backupGroupName;
    }
    char[] getBackupGroupCreateKey() {
        return backupGroupCreateKey;
    }
    void setBackupGroupCreateKey(char[] backupGroupCreateKey) {
        this.backupGroupCreateKey = backupGroupCreateKey;
    }

    @Override
    public String toString() {
        return "SpSettingsModel{" +
                "accountServerName='" + accountServerName + '\'' +
                ", backupGroupName='" + backupGroupName + '\'' +
                '}';
    }

    /**
     * Lengths from 2 to 200 characters, inclusive, pass the length checks. Failures are checked
     * short first, then long.
     */
    void validateServerName(String text) throws ValidationException{
        if (text.length() < 2) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.address.too.short"));
        }
        if (text.length() > 200) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.address.too.long"));
        }
        // if it looks like an IPv4 address, validate the entry
        Pattern attemptedIPAddressPattern = Pattern.compile("[\\d\\.]+\\.*");
        if (attemptedIPAddressPattern.matcher(text).matches()) {
            // Matches one octet from 0 to 255, such as 250, 199 or 7, but not 256.
            String ipBlock = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            Pattern ipAddressPattern = Pattern.compile("\\b" + ipBlock + "\\." + ipBlock + "\\." + ipBlock + "\\." + ipBlock + "\\b");
            Matcher ipMatcher = ipAddressPattern.matcher(text);
            if (!ipMatcher.matches()) {
                throw new ValidationException(UiText.resource(
                        "ui.wizard.storage.platform.settings.address.invalid.ip"));
            }
        }
    }
    void validateGroupName(String text) throws ValidationException {
        if (text.length() < 2) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.group.too.short"));
        }
        if (text.length() > 200) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.group.too.long"));
        }
    }
    /**
     * The key limits count characters and match the 2 to 200 range used for the other fields.
     */
    void validateGroupKey(char[] password) throws ValidationException {
        if (password.length < 2) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.group.key.too.short"));
        }
        if (password.length > 200) {
            throw new ValidationException(UiText.resource(
                    "ui.wizard.storage.platform.settings.group.key.too.long"));
        }
    }
}
