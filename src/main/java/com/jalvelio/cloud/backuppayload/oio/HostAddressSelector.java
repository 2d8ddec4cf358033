package com.jalvelio.cloud.backuppayload.oio;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * This class is responsible for managing resolved {@link HostAddress}es.
 * It resolves a hostname and hands out the resulting addresses either
 * in turn or, once one has been selected, always that one.
 * 
 */
class HostAddressSelector {
  interface Resolver {
    InetAddress[] resolve(String hostname) throws UnknownHostException;
  }
  
  private final Resolver resolver;
  private String host;
  private HostAddress[] resolvedAddresses;
  private int nextAddress;
  private int selectedAddress = -1;
  
  /**
   * Creates a new {@code HostAddressSelector} using a specified resolver.
   * 
   * @param resolver the resolver mechanism used to convert the hostnames
   *                 to actual addresses.
   */
  HostAddressSelector(Resolver resolver) {
    // A null resolver falls back to InetAddress.getAllByName.
    this.resolver = (resolver != null ? resolver : InetAddress::getAllByName);
  }
  
  /**
   * Creates a new {@code HostAddressSelector} using the default resolver mechanism.
   * 
   * @see InetAddress#getAllByName(String)
   */
  HostAddressSelector() {
    this(null);
  }
  
  /**
   * Resolve a hostname to a host address.
   * <p>
   * If an address has been selected via {@link #select(HostAddress)} for the
   * same hostname, that address is returned; otherwise the resolved addresses
   * are returned in turn.
   * 
   * @param host the hostname.
   * 
   * @return the host address.
   * 
   * @see #select(HostAddress)
   */
  HostAddress resolve(String host) {
    // A different hostname discards cached addresses, the round-robin position and any selection.
    if (!Objects.equals(this.host, host)) {
      this.host = host;
      resolvedAddresses = null;
      nextAddress = 0;
      selectedAddress = -1;
    }
    if (resolvedAddresses == null) {
      // Resolution happens once per hostname and is then cached until the hostname changes.
      resolvedAddresses = internalResolve(host);
    }
    // A selection applies only while the index fits the cached array.
    if (selectedAddress >= 0 && selectedAddress < resolvedAddresses.length) {
      return resolvedAddresses[selectedAddress];
    }
    else {
      // Wraps the position so repeated calls cycle, e.g. with 3 addresses: 0, 1, 2, 0.
      nextAddress %= resolvedAddresses.length;
      return resolvedAddresses[nextAddress++];
    }
  }
  
  /**
   * The specific host address selected. After this address is selected,
   * subsequent {@link #resolve(String)} calls should return this address.
   * 
   * @param selected the selected host address.
   */
  void select(HostAddress selected) {
    // Assumes resolve has already run; before that resolvedAddresses is null. A match is found
    // only if HostAddress.equals matches it, and an unmatched address leaves the previous
    // selection unchanged.
    for (var i=0; i < resolvedAddresses.length; i++) {
      if (selected.equals(resolvedAddresses[i])) {
        selectedAddress = i;
        break;
      }
    }
  }
  
  private HostAddress[] internalResolve(String host) {
    try {
      InetAddress[] ia = resolver.resolve(host);
      HostAddress[] ha = new HostAddress[ia.length];
      for (var i=0; i < ia.length; i++) {
        // Each entry keeps the host as asked for, so a literal address is not replaced by its
        // reverse-lookup name.
        ha[i] = new HostAddress(ia[i].getAddress(), host, ia[i].getCanonicalHostName());
      }
      return ha;
    }
    catch (UnknownHostException ex) {
      // On lookup failure a single address-less entry carrying the hostname is returned, so
      // resolve never returns null for an unresolved name.
      return new HostAddress[] { new HostAddress(host) };
    }
  }
}
