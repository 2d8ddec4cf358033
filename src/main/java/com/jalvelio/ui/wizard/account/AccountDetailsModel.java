package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.UiText;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Model for the {@link AccountDetailsPage}. See {@link AccountDetailsPage} for full details.
 */
class AccountDetailsModel {
    private final boolean reconnectMode;
    private final boolean restoreWorkspace;
    private final boolean confirmPassword;
    private final boolean confirmKey;
    private final DefaultsDto defaults;
    private String accountName;
    private char[] password;
    private char[] encryptionKey;

    AccountDetailsModel(boolean isReconnect, boolean restoreWorkspace, DefaultsDto defaults) {
        this.reconnectMode = isReconnect;
        this.restoreWorkspace = restoreWorkspace;
        this.defaults = defaults;

        // Reconnecting never asks for confirmation fields; a new account always confirms the key,
        // and confirms the password only if the defaults ask for it.
        if (isReconnect) {
            this.confirmPassword = false;
            this.confirmKey = false;
        } else {
            // Defaults are only read for a new account, so defaults must be non-null unless
            // isReconnect is true.
            this.confirmPassword = defaults.isConfirmPassword();
            this.confirmKey = true;
        }
    }

    /**
     * Connect to an existing account or create new?
     */
    boolean isReconnectMode() {
        return reconnectMode;
    }

    public boolean isRestoreWorkspace() {
        return restoreWorkspace;
    }

    String getAccountName() {
        return accountName;
    }

    void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * The array is returned as-is, so a caller that clears it also clears the model's copy.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    char[] getPassword() {
        return password;
    }

    /**
     * The caller's array is kept by reference; the page passes a fresh array from getPassword each
     * time.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    void setPassword(char[] password) {
        this.password = password;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    char[] getEncryptionKey() {
        return encryptionKey;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    void setEncryptionKey(char[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * Get the default username for a new account based on the default account name or system username.
     * <p>
     * Return null when in reconnect mode.
     * <p>
     * The default account name has priority over the system username. If no default account name is
     * available then the system username is used. If the system username is not set then return empty
     * as default text.
     *
     * @return default username.
     */
    String defaultUsername() {
        // Null is passed straight to setText on the name field, which leaves the field empty.
        if (reconnectMode) {
            return null;
        } else {
            String accountName = defaults.getDefaultAccountName().orElse(null);
            if (accountName != null) {
                return accountName;
            } else {
                // The system property can be absent, so an empty string is returned instead of
                // null.
                accountName = System.getProperty("user.name");
                return accountName == null ? "" : accountName;
            }
        }
    }

    /**
     * The connected {@link AccountDetailsPage} needs to include a Password confirmation field.
     *
     * @return <code>true</code> if the {@link AccountDetailsPage} needs to include a Password
     * confirmation field,
     * otherwise <code>false</code>.
     */
    boolean isConfirmPassword() {
        return confirmPassword;
    }

    /**
     * The connected {@link AccountDetailsPage} needs to include a key confirmation field.
     *
     * @return <code>true</code> if the {@link AccountDetailsPage} needs to include a key
     * confirmation field,
     * otherwise <code>false</code>.
     */
    boolean isConfirmKey() {
        return confirmKey;
    }

    /**
     * Validate the account name against the following rules:
     * <ul>
     * <li>accountName has to be at least 3 chars long</li>
     * <li>accountName can be a maximum of 250 chars long</li>
     * <li>cannot be a reserved device name</li>
     * <li>cannot end with '.' or ' ' and cannot contain ".."</li>
     * <li>only letters, digits and some special chars are allowed</li>
     * </ul>
     *
     * @param userName to validate
     */
    void validateAccountName(String userName) throws ValidationException {
        // Length checks come first so that charAt(length - 1) below never sees an empty name; a
        // null name throws NullPointerException here.
        if (userName.length() < 3) { // Requirement #1
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.too.short"));
        } else if (userName.length() > 250) { // Requirement #2
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.too.long"));
        } else if (userNameMatchesDeviceName(userName)) { // Requirement #3
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.invalid"));
        } else {
            // For example "abc." and "abc " are rejected here, while "a.b" passes and "a..b" is
            // caught by the next check.
            char endChar = userName.charAt(userName.length() - 1);
            if (endChar == '.' || endChar == ' ') {
                throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.invalid"));
            } else if (userName.contains("..")) {
                throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.invalid"));
            } else {
                for (int i = 0; i < userName.length(); i++) {
                    char ch = userName.charAt(i);
                    // Letters and digits include non-ASCII ones such as accented letters; the
                    // excluded characters are never letters or digits, so that part of the test
                    // never rejects anything.
                    if (Character.isLetterOrDigit(ch) && !(ch == '&' || ch == '*' || ch == '/' || ch == '\\')) {
                        // Pass
                    } else if (ch == '@' || ch == '.' || ch == ' ' || ch == '_' || ch == '-') {
                        // Pass
                    } else {
                        throw new ValidationException(UiText.resource("ui.wizard.backup.account.name.invalid"));
                    }
                }
            }
        }
    }

    /**
     * Check whether the username is a reserved device name.
     *
     * @param userName to check
     * @return true if the userName matches a reserved device name
     */
    private boolean userNameMatchesDeviceName(String userName) {
        // Check if the userName equals a reserved device name
        String[] otherDevices = {"CON", "PRN", "AUX", "NUL"};
        // The suppliers are evaluated lazily, so the regex is compiled only when the name is not
        // one of the four fixed names.
        Supplier<Boolean> checkOtherDevices = () -> Arrays.stream(otherDevices).anyMatch(userName::equals);
        // matches() requires the whole name to match, so "COM1" is rejected but "COM10" and
        // "COM1x" are allowed.
        Supplier<Boolean> checkComLptDevices = () -> Pattern.compile("(COM|LPT)[1-9]")
                .matcher(userName).matches();
        return checkOtherDevices.get() || checkComLptDevices.get();
    }

    /**
     * Password has to be at least 4 chars long a maximum of 255 chars, and if {@link
     * AccountDetailsModel#isConfirmPassword()}
     * <code>true</code> then also verify that confirm password is the same as password.
     *
     * @param password        to check
     * @param passwordConfirm to check when doing a new account
     */
    void validatePassword(char[] password, char[] passwordConfirm) throws ValidationException {
        // Lengths are counted in chars, so 4 to 255 inclusive pass; a null password throws
        // NullPointerException.
        if (password.length < 4) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.password.too.short"));
        } else if (password.length > 255) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.password.too.long"));
        } else if (confirmPassword && !Arrays.equals(password, passwordConfirm)) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.passwords.mismatch"));
        }
    }

    /**
     * Key has to be at least 8 chars long a maximum of 55 chars, and if {@link
     * AccountDetailsModel#isConfirmKey()} <code>true</code> then also verify that confirm key is
     * the same as key.
     *
     * @param passwordKey        to check
     * @param passwordKeyConfirm to check
     */
    void validateKey(char[] passwordKey, char[] passwordKeyConfirm) throws ValidationException {
        // A key of 8 to 55 chars inclusive passes; the confirmation is compared only when
        // confirmKey is set.
        if (passwordKey.length < 8) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.key.too.short"));
        } else if (passwordKey.length > 55) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.key.too.long"));
        } else if (confirmKey && !Arrays.equals(passwordKey, passwordKeyConfirm)) {
            throw new ValidationException(UiText.resource("ui.wizard.backup.account.keys.mismatch"));
        }
    }
}
