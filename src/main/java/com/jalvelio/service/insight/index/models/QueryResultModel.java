package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

/**
 * Answer of the data store agent to one query. The results are kept as the agent sent them, so
 * they can be passed on to the storage platform unchanged; other fields of the answer are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResultModel {

    /**
     * Never Java null: a missing field becomes NullNode, so callers can test isNull() without a
     * null check.
     */
    private final JsonNode results;

    @JsonCreator
    public QueryResultModel(@JsonProperty("results") JsonNode results) {
        // A missing results field reads as JSON null rather than Java null.
        this.results = results == null ? NullNode.getInstance() : results;
    }

    public JsonNode getResults() {
        return results;
    }

    @Override
    public String toString() {
        // Prints the whole results tree, which can be large.
        return "QueryResultModel{" +
                "results=" + results +
                '}';
    }
}
