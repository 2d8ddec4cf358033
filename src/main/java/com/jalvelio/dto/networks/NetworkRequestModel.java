/*
 * Wraps the set of servers named in a network request; a null set from JSON becomes an empty
 * mutable HashSet, so servers is never null after construction.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkRequestModel {
  private final Set<NetworkRequestServerModel> servers;

  @JsonCreator
  public NetworkRequestModel(@JsonProperty("servers") Set<NetworkRequestServerModel> servers) {
    this.servers = servers != null ? servers : Sets.newHashSet();
  }

  public Set<NetworkRequestServerModel> getServers() {
    return servers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkRequestModel that = (NetworkRequestModel) o;
    // Because the constructor never leaves servers null, this is plain set equality in practice,
    // and hashCode reduces to the set's own hash.
    return servers != null ? servers.equals(that.servers) : that.servers == null;
  }

  @Override
  public int hashCode() {
    return servers != null ? servers.hashCode() : 0;
  }
}
