package com.jalvelio.dto.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A username and password. The password may be absent (null): models sent to the UI carry only
 * the username, and a model sent back without a password keeps the stored one. A null password is
 * left out of the JSON. toString never shows the password, since these models end up in logs.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredentialsModel {

    private final String username;
    private final String password;

    /**
     * A model with only the username, for passing credentials on without their password.
     */
    public CredentialsModel(String username) {
        // The null password is omitted from JSON by NON_NULL.
        this(username, null);
    }

    /**
     * Neither property is required, so a document without "username" gives a null username as
     * well.
     */
    @JsonCreator
    public CredentialsModel(@JsonProperty("username") String username,
                            @JsonProperty("password") String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the password, or null when the model carries only the username
     */
    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialsModel that = (CredentialsModel) o;
        // The password counts: a username-only model is not equal to one with the same username
        // and a password.
        return Objects.equals(username, that.username) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }

    @Override
    public String toString() {
        return "CredentialsModel{" +
                "username='" + username + '\'' +
                ", password=" + (password == null ? "<none>" : "***") +
                '}';
    }
}
