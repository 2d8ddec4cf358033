package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Dial-up connection to open before connecting an account: the name of the system's dial-up
 * connection and the credentials for it.
 */
public class Dialup {
    /**
     * Required when read from JSON; username and password may be absent and stay null.
     */
    @JsonProperty(required = true)
    private String connection;
    private String username;
    private String password;

    public String getConnection() {
        return connection;
    }

    public void setConnection(String value) {
        this.connection = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * The password is always printed as '****', so it does not end up in logs.
     */
    @Override
    public String toString() {
        return "Dialup{connection='" + connection + "', username='" + username + "', password='****'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Dialup that)) return false;
        // The password takes part in equality and hashing. Two dialups that differ only in
        // password are unequal, yet print the same.
        return Objects.equals(connection, that.connection)
                && Objects.equals(username, that.username)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connection, username, password);
    }
}
