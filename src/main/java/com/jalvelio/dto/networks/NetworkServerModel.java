package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One stored network server and its shares; "id" and "name" are required, so Jackson rejects input
 * that lacks either. A missing share set reads back empty.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NetworkServerModel {
  private final UUID id;
  private final String name;
  /**
   * Never null after construction.
   */
  private final Set<NetworkShareModel> shares;

  @JsonCreator
  public NetworkServerModel(@JsonProperty(value = "id", required = true) UUID id,
                            @JsonProperty(value = "name", required = true) String name,
                            @JsonProperty("shares") Set<NetworkShareModel> shares) {
    this.id = id;
    this.name = name;
    // Kept as given (callers build mutable sets and edit them through getShares).
    this.shares = shares != null ? shares : Sets.newHashSet();
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Set<NetworkShareModel> getShares() {
    // This returns the live set. Adding or removing a share changes this model's equals and
    // hashCode, so the model must not be changed while it sits in a hash-based collection.
    return shares;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkServerModel that = (NetworkServerModel) o;
    // Set equality ignores the order of shares.
    return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(shares, that.shares);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, shares);
  }

  @Override
  public String toString() {
    return "NetworkServerModel{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", shares=" + shares +
            '}';
  }
}
