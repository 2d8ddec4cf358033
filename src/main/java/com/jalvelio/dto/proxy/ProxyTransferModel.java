/*
 * Proxy settings exchanged as JSON. The creator constructor takes the optional parts as Optional
 * and stores them as nullable fields, and the getters wrap them back into Optional or supply
 * defaults. A missing port reads as DEFAULT_PORT and a missing bypass list reads as empty. equals,
 * hashCode and toString all work on the raw stored fields, not on the defaulted getter values.
 */
package com.jalvelio.dto.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ProxyTransferModel {
  public static final int DEFAULT_PORT = 1080;

  private boolean enabled;

  /**
   * Stored as null when absent, so NON_NULL drops it from the JSON.
   */
  @JsonInclude(Include.NON_NULL)
  private Protocol protocol;

  private String hostname;

  @JsonInclude(Include.NON_NULL)
  private Integer port;

  private boolean authenticated;

  @JsonInclude(Include.NON_NULL)
  private AuthenticationModel authentication;

  private List<String> bypassList;

  @JsonCreator
  public ProxyTransferModel(
      @JsonProperty("enabled") boolean enabled,
      @JsonProperty("protocol") Optional<Protocol> protocol,
      @JsonProperty("hostname") String hostname,
      @JsonProperty("port") Optional<Integer> port,
      @JsonProperty("authenticated") boolean authenticated,
      @JsonProperty("authentication") Optional<AuthenticationModel> authentication,
      @JsonProperty("bypassList") List<String> bypassList
  ) {
    // Each Optional argument must be non-null, since orElse is called on it; pass Optional.empty()
    // for an absent value.
    this.enabled = enabled;
    this.protocol = protocol.orElse(null);
    this.hostname = hostname;
    this.port = port.orElse(null);
    this.authenticated = authenticated;
    this.authentication = authentication.orElse(null);
    // A null bypass list becomes an empty list, so after construction the field is not null.
    this.bypassList = bypassList == null ? Collections.emptyList() : bypassList;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Optional<Protocol> getProtocol() {
    return Optional.ofNullable(protocol);
  }

  public String getHostname() {
    return hostname;
  }

  /**
   * Falls back to DEFAULT_PORT when no port was stored; for example, an empty port Optional gives
   * 1080.
   */
  public int getPort() {
    return port != null ? port : DEFAULT_PORT;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public Optional<AuthenticationModel> getAuthentication() {
    return Optional.ofNullable(authentication);
  }

  public List<String> getBypassList() {
    // Repeats the constructor's null guard for the bypass list.
    return bypassList == null ? Collections.emptyList() : bypassList;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof, so an HttpProxyTransferModel with the same field values equals a plain
    // ProxyTransferModel.
    if (!(o instanceof ProxyTransferModel other)) {
      return false;
    }
    // Compares the stored port, so an absent port and an explicit 1080 are unequal, although
    // getPort returns 1080 for both.
    return Objects.equals(this.enabled, other.enabled)
        && Objects.equals(this.protocol, other.protocol)
        && Objects.equals(this.hostname, other.hostname)
        && Objects.equals(this.port, other.port)
        && Objects.equals(this.authenticated, other.authenticated)
        && Objects.equals(this.authentication, other.authentication)
        && Objects.equals(this.bypassList, other.bypassList);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares.
    return Objects.hash(enabled, protocol, hostname, port, authenticated, authentication, bypassList);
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
