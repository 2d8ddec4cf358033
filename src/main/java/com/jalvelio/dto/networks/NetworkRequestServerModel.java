/*
 * Holds a server's id, name and share set, built by Jackson through the annotated constructor. The
 * constructor checks nothing, so a null id or name passed in from Java is kept as given. Equality
 * and hashing cover the id, the name and the whole share set.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One network server as listed to the UI, with its shares and their credentials.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkRequestServerModel {
  private final UUID id;
  private final String name;
  private final Set<NetworkRequestShareModel> shares;

  @JsonCreator
  public NetworkRequestServerModel(@JsonProperty(value = "id", required = true) UUID id,
                                   @JsonProperty(value = "name", required = true) String name,
                                   @JsonProperty("shares") Set<NetworkRequestShareModel> shares) {
    this.id = id;
    this.name = name;
    // A null set is replaced by a new mutable HashSet. A given set is stored as it is, not copied,
    // so changes made by the caller or through getShares show up in this object and in its equals
    // and hashCode.
    this.shares = shares != null ? shares : Sets.newHashSet();
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Set<NetworkRequestShareModel> getShares() {
    return shares;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkRequestServerModel that = (NetworkRequestServerModel) o;
    return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(shares, that.shares);
  }

  @Override
  public int hashCode() {
    // The hash includes the share set, so the shares must stay unchanged while this object sits in
    // a hashed collection.
    return Objects.hash(id, name, shares);
  }

  @Override
  public String toString() {
    return "NetworkRequestServerModel{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", shares=" + shares +
            '}';
  }
}
