/*
 * Holds the old and new password arrays exactly as given, without copying them, for a remote task
 * starter to read.
 */
package com.jalvelio.ui.account;

class ChangePasswordUiModel {

    private final char[] oldPassword;
    private final char[] newPassword;

    ChangePasswordUiModel(char[] oldPassword, char[] newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    char[] getOldPassword() {
        return oldPassword;
    }

    char[] getNewPassword() {
        return newPassword;
    }
}
