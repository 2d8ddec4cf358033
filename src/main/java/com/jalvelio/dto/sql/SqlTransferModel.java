/*
 * Immutable Jackson model for a host's SQL view: an optional host name, the servers found on it
 * and the selection model for them. The constructor replaces a missing server list or selection
 * model with empty defaults, so only the host name can be absent, and it is exposed as an
 * Optional.
 */
package com.jalvelio.dto.sql;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SqlTransferModel {

    private final String hostName;
    private final List<SqlServer> servers;
    private final SelectionModel selectionModel;

    @JsonCreator
    public SqlTransferModel(@JsonProperty("hostName") String hostName,
                            @JsonProperty("servers") List<SqlServer> servers,
                            @JsonProperty("selectionModel") SelectionModel selectionModel) {
        this.hostName = hostName;
        // A null list becomes an immutable empty list, so getServers never returns null but cannot
        // be added to in that case.
        this.servers = Optional.ofNullable(servers).orElse(Collections.emptyList());
        // orElse evaluates its argument first, so a new SelectionModel is constructed on every
        // call, even when one was supplied.
        this.selectionModel = Optional.ofNullable(selectionModel).orElse(new SelectionModel());
    }

    /**
     * Equivalent to passing all nulls, giving no host name, no servers and a default selection
     * model.
     */
    public SqlTransferModel() {
        this(null, null, null);
    }

    public Optional<String> getHostName() {
        return Optional.ofNullable(hostName);
    }

    public List<SqlServer> getServers() {
        return servers;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Final, and compares all three fields by value, including the selection model through its own
     * equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqlTransferModel that)) return false;

        return Objects.equals(hostName, that.hostName)
                && Objects.equals(servers, that.servers)
                && Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(hostName, servers, selectionModel);
    }
}
