package com.jalvelio.capita.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A SQL Server name as Capita SIMS and FMS configure it: {@code [tcp:]host[\instance][,port]}.
 * Two names are equal when they address the same server: host and instance compare without case,
 * the local aliases ".", "(local)", "localhost" and "127.0.0.1" are one host, and the instance
 * MSSQLSERVER is the default instance.
 */
public final class ServerName {

    /**
     * Every local alias is stored as this value, so getHost shows it rather than the configured
     * text.
     */
    private static final String LOCAL_HOST = "localhost";
    private static final String DEFAULT_INSTANCE = "MSSQLSERVER";
    private static final String TCP_PREFIX = "tcp:";

    private final String name;
    private final String host;
    private final Optional<String> instance;
    private final Optional<String> port;

    public ServerName(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "server name may not be empty");
        this.name = name;

        // Spaces around the whole name and around each part are dropped. For example, "
        // tcp:HOST\SQL , 1433 " gives host HOST, instance SQL and port 1433.
        String rest = name.trim();
        if (rest.regionMatches(true, 0, TCP_PREFIX, 0, TCP_PREFIX.length())) {
            rest = rest.substring(TCP_PREFIX.length());
        }
        // The port is split off before the instance, so a comma always starts the port, even after
        // a backslash, as in host\inst,1433.
        int comma = rest.indexOf(',');
        if (comma >= 0) {
            // Kept as text: a port that is not a number is left for the driver to reject when
            // connecting, where the failure is reported like any other connection failure.
            String portText = rest.substring(comma + 1).trim();
            // An empty port, as in "host,", counts as no port.
            this.port = portText.isEmpty() ? Optional.empty() : Optional.of(portText);
            rest = rest.substring(0, comma).trim();
        } else {
            this.port = Optional.empty();
        }
        int backslash = rest.indexOf('\\');
        if (backslash >= 0) {
            String instanceName = rest.substring(backslash + 1).trim();
            // An empty instance, as in "host\", counts as no instance.
            this.instance = instanceName.isEmpty() ? Optional.empty() : Optional.of(instanceName);
            rest = rest.substring(0, backslash).trim();
        } else {
            this.instance = Optional.empty();
        }
        // Names such as ",1433", "\inst" or only spaces leave no host and are rejected here. The
        // first check only rejects null and empty.
        Preconditions.checkArgument(!rest.isEmpty(), "no host in server name: %s", name);
        this.host = isLocalAlias(rest) ? LOCAL_HOST : rest;
    }

    private static boolean isLocalAlias(String host) {
        return host.equals(".")
                || host.equalsIgnoreCase("(local)")
                || host.equalsIgnoreCase(LOCAL_HOST)
                || host.equals("127.0.0.1");
    }

    /**
     * The name as configured.
     */
    public String getName() {
        return name;
    }

    /**
     * The host, with the local aliases given as "localhost".
     */
    public String getHost() {
        return host;
    }

    /**
     * The named instance; empty for the default instance.
     */
    public Optional<String> getInstance() {
        // The field keeps MSSQLSERVER, and it is hidden only here. Equals and hashCode go through
        // this, so they treat it as the default instance.
        return instance.filter(i -> !i.equalsIgnoreCase(DEFAULT_INSTANCE));
    }

    public Optional<String> getPort() {
        return port;
    }

    private String normalizedHost() {
        // Locale.ROOT keeps the case folding the same under every default locale.
        return host.toUpperCase(Locale.ROOT);
    }

    private Optional<String> normalizedInstance() {
        return getInstance().map(i -> i.toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServerName that = (ServerName) o;

        // Ports compare as text, so "01433" and "1433" differ, and a name with a port never equals
        // one without.
        return normalizedHost().equals(that.normalizedHost())
                && normalizedInstance().equals(that.normalizedInstance())
                && port.equals(that.port);
    }

    @Override
    public int hashCode() {
        // Built from the same normalized parts as equals, so equal names hash alike.
        return Objects.hash(normalizedHost(), normalizedInstance(), port);
    }

    @Override
    public String toString() {
        // Returns the configured text, not the normalized parts.
        return name;
    }
}
