/*
 * Result of a password change task, carrying the old and new password as required Jackson
 * properties; accept sends it to the visitor's overload for this type.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangeAccountPasswordSuccess extends TaskSuccessResult {

    @JsonProperty(required = true)
    private String oldPassword;

    @JsonProperty(required = true)
    private String newPassword;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String value) {
        this.oldPassword = value;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String value) {
        this.newPassword = value;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Compares only the two passwords, not superclass state. A null password on this object throws
     * NullPointerException in equals or hashCode, while a null on the other object makes equals
     * return false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChangeAccountPasswordSuccess that = (ChangeAccountPasswordSuccess) o;

        if (!oldPassword.equals(that.oldPassword)) return false;
        return newPassword.equals(that.newPassword);

    }

    @Override
    public int hashCode() {
        int result = oldPassword.hashCode();
        result = 31 * result + newPassword.hashCode();
        return result;
    }
}
