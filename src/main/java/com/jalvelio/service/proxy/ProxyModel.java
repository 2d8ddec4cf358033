/*
 * Value describing a proxy: on/off state, protocol, host, port, whether authentication is used,
 * the authentication data and a bypass list. The constructor turns a non-positive port into the
 * default and a null bypass list into an empty one, and absent parts are exposed as Optional.
 * getUri builds a URI from protocol, host and port, and equality and hashing cover all seven
 * fields.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.Protocol;
import com.google.common.base.MoreObjects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ProxyModel {
    private static final int DEFAULT_PORT = 1080;
    private final boolean enabled;
    private final Protocol protocol;
    private final String hostname;
    private final int port;
    private final boolean authenticated;
    private final AuthenticationModel authentication;
    private final List<String> bypassList;

    public static ProxyModel newDisabledInstance() {
        // A disabled model has no protocol, host, authentication or bypass entries, and the
        // default port 1080.
        return new ProxyModel(false, null, null, DEFAULT_PORT, false, null, null);
    }

    public ProxyModel(
        boolean enabled,
        Protocol protocol,
        String hostname,
        int port,
        boolean authenticated,
        AuthenticationModel authentication,
        List<String> bypassList
    ) {
        this.enabled = enabled;
        this.protocol = protocol;
        this.hostname = hostname;
        // Any port of zero or less becomes 1080; for example, 0 or -5 gives 1080, while 8080 is
        // kept.
        this.port = port <= 0 ? DEFAULT_PORT : port;
        this.authenticated = authenticated;
        this.authentication = authentication;
        // The given list is stored as passed; getBypassList returns a read-only view of it.
        this.bypassList = bypassList == null ? Collections.emptyList() : bypassList;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Optional<Protocol> getProtocol() {
        return Optional.ofNullable(protocol);
    }

    public Optional<String> getHostname() {
        return  Optional.ofNullable(hostname);
    }

    public int getPort() {
        return port;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Optional<AuthenticationModel> getAuthentication() {
        return Optional.ofNullable(authentication);
    }

    public List<String> getBypassList() {
        return Collections.unmodifiableList(bypassList);
    }

    public Optional<String> getUsername() {
        // Empty when there is no authentication, no credentials, or no username.
        return getCredentials().flatMap(credentials -> Optional.ofNullable(credentials.getUsername()));
    }

    public Optional<String> getPassword() {
        return getCredentials().flatMap(credentials -> Optional.ofNullable(credentials.getPassword()));
    }

    public Optional<CredentialsModel> getCredentials() {
        return Optional.ofNullable(authentication).flatMap(AuthenticationModel::getCredentials);
    }

    public Optional<CredentialsModel> getAuthenticatedCredentials() {
        // Credentials are withheld unless the authenticated flag is set, even when authentication
        // data is present.
        return authenticated ? getCredentials() : Optional.empty();
    }

    public URI getUri() {
        try {
            // The enum constant's name, trimmed and lower-cased, becomes the scheme; a missing
            // protocol or host leaves that part null.
            String scheme = getProtocol().map(protocol -> protocol.name().trim().toLowerCase()).orElse(null);
            String host = getHostname().map(String::trim).orElse(null);

            return new URI(scheme, null, host, getPort(), null, null, null);
        } catch (URISyntaxException ex) {
            // A URISyntaxException, for example from a host that is not valid URI syntax, surfaces
            // as an unchecked IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProxyModel)) {
            return false;
        }

        ProxyModel other = (ProxyModel) obj;
        // Fields are compared with Objects.equals, which boxes the primitives; the bypass lists
        // must match in order and content.
        return Objects.equals(enabled, other.enabled)
            && Objects.equals(protocol, other.protocol)
            && Objects.equals(hostname, other.hostname)
            && Objects.equals(port, other.port)
            && Objects.equals(authenticated, other.authenticated)
            && Objects.equals(authentication, other.authentication)
            && Objects.equals(bypassList, other.bypassList);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(
            enabled,
            protocol,
            hostname,
            port,
            authenticated,
            authentication,
            bypassList
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("enabled", enabled)
            .add("protocol", protocol)
            .add("hostname", hostname)
            .add("port", port)
            .add("authenticated", authenticated)
            .add("authentication", authentication)
            .add("bypassList", bypassList)
            .toString();
    }
}
