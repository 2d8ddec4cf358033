/*
 * Supplies default behaviour for SystemService implementations: the service reports itself as
 * supported, user name, domain name and boot timestamp come back empty, and environment lookups
 * read the current process environment. Subclasses still supply the host name, the
 * case-sensitivity flag and the OS information.
 */
package com.jalvelio.common.system;

import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.OptionalLong;

public abstract class AbstractSystemService implements SystemService {
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getShortHostName() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public Optional<String> getUserName() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getDomainName() {
        return Optional.empty();
    }

    @Override
    public ImmutableMap<String, String> getEnvironment() {
        // Takes an immutable snapshot of the process environment at the moment of the call.
        return ImmutableMap.copyOf(System.getenv());
    }

    /**
     * Default implementation that just delegates to {@link System#getenv(String)}.
     */
    @Override
    public String getEnvironmentVariable(String variableName) {
        return System.getenv(variableName);
    }

    @Override
    public OptionalLong getBootTimestamp() {
        return OptionalLong.empty();
    }
}
