/*
 * Jackson builds this request through the annotated constructor, so both secrets are checked once
 * there and never change after. Equality and hashing use both values, and the text form hides
 * them.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Request to change an account secret (password or encryption key): the current value and the new
 * one. Both are required in JSON. toString never shows either value.
 */
public class ChangePasswordDto {

    private final String oldPassword;
    private final String newPassword;

    @JsonCreator
    public ChangePasswordDto(@JsonProperty(value = "oldPassword", required = true) String oldPassword,
                             @JsonProperty(value = "newPassword", required = true) String newPassword) {
        // Jackson's required flag only rejects a missing property; an explicit JSON null, or a
        // direct call with null, reaches here and fails with a NullPointerException naming the
        // parameter.
        this.oldPassword = Preconditions.checkNotNull(oldPassword, "oldPassword");
        this.newPassword = Preconditions.checkNotNull(newPassword, "newPassword");
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChangePasswordDto that = (ChangePasswordDto) o;
        // Two requests are equal only when the old and the new secrets both match.
        return Objects.equals(oldPassword, that.oldPassword) &&
                Objects.equals(newPassword, that.newPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oldPassword, newPassword);
    }

    @Override
    public String toString() {
        return "ChangePasswordDto{oldPassword=***, newPassword=***}";
    }
}
