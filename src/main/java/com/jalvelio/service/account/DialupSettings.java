/*
 * Immutable holder of a dial-up connection name and its login, read and written by
 * ConnectionSettings.
 */
package com.jalvelio.service.account;

/**
 * Holds information about dial-up settings.
 */
public class DialupSettings {
    private final String connection;
    private final String username;
    private final String password;

    public DialupSettings(String connection, String username, String password) {
        this.connection = connection;
        this.username = username;
        this.password = password;
    }

    public String getConnection() {
        return connection;
    }

    String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "DialupSettings{" +
                "connection='" + connection + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "****") + '\'' +
                '}';
    }
}
