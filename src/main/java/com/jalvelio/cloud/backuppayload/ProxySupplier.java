/*
 * Looks up a proxy for a target host and port and defines the proxy and credential values it
 * returns. Proxy and Credentials copy their arrays both on the way in and on the way out, so
 * callers cannot alter stored hosts or passwords. disabled() gives a supplier that never returns a
 * proxy.
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.cloud.backuppayload.oio.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Optional;

public interface ProxySupplier {
    static ProxySupplier disabled() {
        return (host, port) -> Optional.empty();
    }

    /**
     * Returns empty when no proxy applies; implementations may throw UnknownHostException.
     */
    Optional<Proxy> getProxy(HostAddress host, int port) throws UnknownHostException;

    enum Protocol {
        HTTP, HTTPS
    }

    class Proxy {
        private final Protocol protocol;
        private final InetAddress[] hosts;
        private final int port;
        /**
         * May be null; credentials() exposes it as an Optional.
         */
        private final Credentials credentials;

        public Proxy(Protocol protocol, InetAddress[] hosts, int port, Credentials credentials) {
            this.protocol = protocol;
            // A null hosts array throws NullPointerException here through hosts.length.
            this.hosts = Arrays.copyOf(hosts, hosts.length);
            this.port = port;
            this.credentials = credentials;
        }

        public InetAddress[] hosts() {
            return Arrays.copyOf(hosts, hosts.length);
        }

        public int port() {
            return port;
        }

        public ProxySupplier.Protocol protocol() {
            return protocol;
        }

        public Optional<Credentials> credentials() {
            return Optional.ofNullable(credentials);
        }

        @Override
        public String toString() {
            return "Proxy{" +
                    "protocol=" + protocol +
                    ", hosts=" + Arrays.toString(hosts) +
                    ", port=" + port +
                    ", credentials=" + credentials +
                    '}';
        }
    }

    class Credentials {
        private final String username;
        private final char[] password;

        public Credentials(String username, char[] password) {
            this.username = username;
            // A null password likewise throws NullPointerException here.
            this.password = Arrays.copyOf(password, password.length);
        }

        public String username() {
            return username;
        }

        public char[] password() {
            return Arrays.copyOf(password, password.length);
        }

        @Override
        public String toString() {
            return "Credentials{" +
                    "username='" + username + '\'' +
                    '}';
        }
    }
}
