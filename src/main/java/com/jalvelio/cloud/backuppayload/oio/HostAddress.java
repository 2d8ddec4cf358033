package com.jalvelio.cloud.backuppayload.oio;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Optional;

/**
 * A representation of a single host address.
 * 
 */
public class HostAddress {
  private final byte[] address;
  private final String hostname;
  private final String canonicalHostname;

  private static final int IPv4_ADDR_SIZE = 4;
  private static final int IPv6_ADDR_SIZE = 16;

  /**
   * Creates a new {@code HostAddress} instance.
   * 
   * @param address the host address.
   * @param hostname the host name.
   * @param canonicalHostname the canonical host name. May be {@code null}.
   * 
   * @see InetAddress#getAddress()
   * @see InetAddress#getCanonicalHostName()
   */
  public HostAddress(byte[] address, String hostname, String canonicalHostname) {
    // Only a missing address or a 4- or 16-byte IPv4/IPv6 address is accepted; any other length
    // throws IllegalArgumentException, so getAddressString never sees another size.
    Preconditions.checkArgument(address == null || address.length == IPv4_ADDR_SIZE || address.length == IPv6_ADDR_SIZE);
    // The array is copied so later changes to the caller's array cannot alter this instance.
    this.address = (address == null ? null : Arrays.copyOf(address, address.length));
    this.hostname = hostname;
    this.canonicalHostname = canonicalHostname;
  }

  /**
   * Creates a new {@code HostAddress} instance from an {@link InetAddress}
   * instance.
   * 
   * @param addr the address instance.
   */
  public HostAddress(InetAddress addr) {
    // The hostname field receives the textual address, not a looked-up name, so a resolved entry's
    // hostname is its dotted or colon form.
    this(addr.getAddress(), addr.getHostAddress(), addr.getCanonicalHostName());
  }
  
  /**
   * Creates a new {@code HostAddress} instance with an undetermined address,
   * no canonical host name and the specified host name.
   * 
   * @param host the host name.
   */
  public HostAddress(String host) {
    this(null, host, null);
  }
  
  /**
   * Returns the host name.
   * 
   * @return the host name.
   */
  public String getHostname() {
    return hostname;
  }
  
  /**
   * Returns the canonical host name if available.
   * 
   * @return the canonical host name or an empty {@link Optional} if
   *         one is not available.
   */
  public Optional<String> getCanonicalHostname() {
    return Optional.ofNullable(canonicalHostname);
  }
  
  /**
   * Returns the host address if available.
   * 
   * @return the host address or an empty {@link Optional} if one is not
   *         available.
   */
  public Optional<byte[]> getAddress() {
    // The internal array itself is returned, so callers that modify it change this instance.
    return Optional.ofNullable(address);
  }
  
  /**
   * Returns the host address as a {@link String} if available.
   * 
   * @return the host address as a {@link String} or an empty {@link Optional}
   *         if one is not available.
   */
  public Optional<String> getAddressString() {
    if (null == address) return Optional.empty();
    else if (address.length == IPv4_ADDR_SIZE) return Optional.of(ipv4AddressToString());
    else if (address.length == IPv6_ADDR_SIZE) return Optional.of(ipv6AddressToString());
    else throw new AssertionError();
  }
  
  private String ipv4AddressToString() {
    var sb = new StringBuilder();
    // Masking with 0xff turns signed bytes into 0..255, e.g. byte -64 prints as 192.
    sb.append(address[0] & 0xff);
    for (var i=1; i < address.length; i++) {
      sb.append('.').append(address[i] & 0xff);
    }
    return sb.toString();
  }
  
  /**
   * Prints eight colon-separated hex groups without zero compression or leading zeros, e.g.
   * "fe80:0:0:0:0:0:0:1".
   */
  private String ipv6AddressToString() {
    var sb = new StringBuilder();
    sb.append(Integer.toString(word(0), 16));
    for (var i=2; i < address.length; i+=2) {
      sb.append(':').append(Integer.toString(word(i), 16));
    }
    return sb.toString();
  }
  
  private int word(int i) {
    // Combines bytes i and i+1 big-endian into 0..65535; the low byte is masked so its sign does
    // not borrow from the high byte, e.g. 0x12,0xfe gives 0x12fe.
    return ((address[i] << 8) + (address[i+1] & 0xff)) & 0xffff;
  }

  @Override
  public String toString() {
    var sb = new StringBuilder("HostAddress[hostname='").append(hostname);
    if (canonicalHostname != null) {
      sb.append("',canonicalHostname='").append(canonicalHostname);
    }
    getAddressString().ifPresent(s -> sb.append("',address='").append(s));
    return sb.append("']").toString();
  }

}
