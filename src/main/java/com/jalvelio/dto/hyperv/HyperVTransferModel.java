/*
 * Top-level Jackson payload that carries the servers and a SelectionModel; the servers list is
 * unmodifiable once constructed.
 */
package com.jalvelio.dto.hyperv;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class HyperVTransferModel {
    private final List<HyperVServer> servers;
    private final SelectionModel selectionModel;

    @JsonCreator
    public HyperVTransferModel(@JsonProperty("servers") List<HyperVServer> servers,
                               @JsonProperty("selectionModel") SelectionModel selectionModel) {
        // Null becomes an empty list; otherwise Guava's ImmutableList.copyOf takes a snapshot, so
        // later changes to the caller's list are not seen here, and a null element throws
        // NullPointerException.
        this.servers = servers == null ? Collections.emptyList() : ImmutableList.copyOf(servers);
        this.selectionModel = selectionModel;
    }

    public List<HyperVServer> getServers() {
        return this.servers;
    }

    public SelectionModel getSelectionModel() {
        return this.selectionModel;
    }
}
