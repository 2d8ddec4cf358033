/*
 * Immutable address of a web server (IP address, port and protocol) that Jackson can read and
 * write as JSON. The constructor checks the port and falls back to "http" when no protocol is
 * given, and getHost is kept out of the JSON.
 */
package com.jalvelio.shared.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.net.InetAddress;

public class WebServerAddress {
    public static final String DEFAULT_PROTOCOL = "http";

    private final InetAddress address;
    private final int port;
    private final String protocol;

    @JsonCreator
    public WebServerAddress(@JsonProperty(value = "address", required = true) InetAddress address, @JsonProperty("port") int port, @JsonProperty("protocol") String protocol) {
        // Ports outside 0 to 65535 raise an IllegalArgumentException, including values from JSON.
        Preconditions.checkArgument(port >= 0 && port <= 65535, "Invalid port number");

        this.address = address;
        this.port = port;
        this.protocol = protocol == null ? DEFAULT_PROTOCOL : protocol;
    }

    public InetAddress getAddress() {
        return address;
    }

    @JsonIgnore
    public String getHost() {
        final var addressString = address.toString().trim();
        final var slashIndex = addressString.indexOf('/');

        if (slashIndex >= 0) {
            return slashIndex == 0 ? addressString.substring(1) : addressString.substring(0, slashIndex);
        }

        return addressString;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final var that = (WebServerAddress) o;
        return port == that.port &&
                (protocol != null && (!protocol.equals(that.protocol) || address == null) ? that.address == null : address.equals(that.address));
    }

    @Override
    public int hashCode() {
        // A null address adds 0, and the protocol term is skipped if it is null.
        var result = address != null ? address.hashCode() : 0;
        result = 31 * result + port;
        result = protocol != null ? 31 * result + protocol.hashCode() : result;
        return result;
    }

    @Override
    public String toString() {
        return "WebServerAddress{" +
                "protocol=" + protocol +
                ", address=" + address +
                ", port=" + port +
                '}';
    }
}
