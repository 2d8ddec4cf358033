/*
 * Top-level JSON payload that combines a host name, the list of servers with their mailbox
 * databases, and a selection model. Jackson creates it through the annotated constructor. Missing
 * values stay null, except the server list, which always ends up non-null and immutable. Equality
 * and hash use all three fields with null-tolerant comparison.
 */
package com.jalvelio.dto.exchange;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExchangeTransferModel {

    //
    // General information about the machine
    //

    private final String hostName;

    //
    // data for exchange storage groups and mailbox stores
    //

    private final List<ExchangeServer> servers;

    //
    // Selections for all groups and stores
    //

    private final SelectionModel selectionModel;

    @JsonCreator
    public ExchangeTransferModel(@JsonProperty("hostName") String hostName,
                                 @JsonProperty("servers") List<ExchangeServer> servers,
                                 @JsonProperty("selectionModel") SelectionModel selectionModel) {

        this.hostName = hostName;
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not
        // reach this object; it throws NullPointerException if any element is null. A null list
        // becomes an empty list.
        this.servers = (servers == null ? Collections.emptyList() : ImmutableList.copyOf(servers));
        this.selectionModel = selectionModel;
    }

    public String getHostName() {
        return hostName;
    }

    public List<ExchangeServer> getServers() {
        return servers;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeTransferModel that = (ExchangeTransferModel) o;
        // Objects.equals tolerates a null hostName or selectionModel, both of which the
        // constructor allows.
        return Objects.equals(hostName, that.hostName) &&
                Objects.equals(servers, that.servers) &&
                Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, servers, selectionModel);
    }
}
