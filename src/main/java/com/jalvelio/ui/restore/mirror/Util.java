package com.jalvelio.ui.restore.mirror;

import com.google.common.net.InetAddresses;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks of the alternate server address typed in the mirror selection.
 */
final class Util {

    private static final int MAX_PORT = 65535;

    private Util() {
    }

    /**
     * Returns whether the text is an IPv4 or IPv6 address literal, for example "192.0.2.10".
     */
    static boolean validIp(String address) {
        return address != null && InetAddresses.isInetAddress(address);
    }

    /**
     * Returns whether the text is a server authority with a host and a port in range, for example
     * "backup.example.org:8080".
     */
    static boolean validUri(String authority) {
        if (authority == null || authority.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI("tcp://" + authority);
            // A path, query or user part means the text was more than host and port.
            if (uri.getHost() == null || uri.getUserInfo() != null || !uri.getRawPath().isEmpty()
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return false;
            }
            // getPort() is -1 when no port is given, so a bare host fails. Port 0 fails as well.
            return uri.getPort() > 0 && uri.getPort() <= MAX_PORT;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
