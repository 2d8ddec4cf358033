package com.jalvelio.dto.filters;

import com.jalvelio.selection.schema.FilterTemplate;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * The user's saved filters, each a registered filter template (name or time filter with its rule
 * id). Stored on disk and sent to the UI in this form; an empty list is omitted from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FiltersModel {
    /**
     * Never null. ImmutableList.copyOf rejects null elements with NullPointerException. The list
     * cannot be changed through getFilters.
     */
    private final List<FilterTemplate> filters;

    @JsonCreator
    public FiltersModel(@JsonProperty("filters") List<FilterTemplate> filters) {
        // A null list becomes an empty one; otherwise an immutable copy is kept.
        this.filters = filters == null ? Collections.emptyList() : ImmutableList.copyOf(filters);
    }

    public List<FilterTemplate> getFilters() {
        return filters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two models are equal only if they hold the same filters in the same order.
        return filters.equals(((FiltersModel) o).filters);
    }

    @Override
    public int hashCode() {
        return filters.hashCode();
    }

    @Override
    public String toString() {
        return "FiltersModel{filters=" + filters + '}';
    }
}
