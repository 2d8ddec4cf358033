/*
 * Describes a set of network servers together with a format version and a list of volume names,
 * compared by value over all three. The JSON creator substitutes an empty list for null volumes
 * and a new mutable HashSet for null servers. The two convenience constructors fix the version at
 * 2 and pass no volumes.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkModel {
  private final int version;
  private final List<String> volumes;
  private final Set<NetworkServerModel> servers;

  @JsonCreator
  public NetworkModel(@JsonProperty("version") int version,
                      @JsonProperty("volumes") List<String> volumes,
                      @JsonProperty("servers") Set<NetworkServerModel> servers) {
    this.version = version;
    this.volumes = volumes != null ? volumes : Collections.emptyList();
    this.servers = servers != null ? servers : Sets.newHashSet();
  }

  /**
   * A null servers argument here falls through to the HashSet default in the main constructor.
   */
  public NetworkModel(Set<NetworkServerModel> servers) {
    this(2, Collections.emptyList(), servers);
  }

  public NetworkModel() {
    // Collections.emptySet is non-null and so is kept as is; unlike the HashSet used for a null
    // argument, this set rejects additions.
    this(2, Collections.emptyList(), Collections.emptySet());
  }

  public int getVersion() {
    return version;
  }

  public List<String> getVolumes() {
    return volumes;
  }

  public Set<NetworkServerModel> getServers() {
    return servers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkModel that = (NetworkModel) o;
    return version == that.version && Objects.equals(volumes, that.volumes) && Objects.equals(servers, that.servers);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, volumes, servers);
  }

  @Override
  public String toString() {
    return "NetworkModel{" +
            "version=" + version +
            ", volumes=" + volumes +
            ", servers=" + servers +
            '}';
  }
}
