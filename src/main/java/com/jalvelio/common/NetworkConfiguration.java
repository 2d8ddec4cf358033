package com.jalvelio.common;

import java.util.Objects;
import java.util.Optional;

/**
 * A network location to connect to, with the credentials to use for it when they differ from the
 * default ones.
 */
public final class NetworkConfiguration {

    private final String networkPath;
    private final String username;
    private final String password;

    public NetworkConfiguration(final String networkPath, final String username, final String password) {
        // The path is required; a null path fails here, with "networkPath" as the message.
        this.networkPath = Objects.requireNonNull(networkPath, "networkPath");
        // Username and password may be null, which means no own credentials; the getters turn null
        // into an empty Optional.
        this.username = username;
        this.password = password;
    }

    public String getNetworkPath() {
        return networkPath;
    }

    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetworkConfiguration)) {
            return false;
        }
        final NetworkConfiguration that = (NetworkConfiguration) o;
        // Null credentials equal only null credentials. The password takes part in equality and
        // hash even though toString leaves it out.
        return networkPath.equals(that.networkPath)
                && Objects.equals(username, that.username)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkPath, username, password);
    }

    /**
     * The password is left out, so the text can be logged.
     */
    @Override
    public String toString() {
        return "NetworkConfiguration{networkPath=" + networkPath + ", username=" + username + "}";
    }
}
