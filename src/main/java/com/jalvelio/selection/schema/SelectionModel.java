package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored and transferred form of a layered selection: the filter templates shared by all layers,
 * and one {@link StandardSelectionModel} per authority layer that has content. Written and read by
 * com.jalvelio.selection.SelectionIO; an empty model (no filters, no layers) selects nothing.
 * The lists are live: callers fill them through the getters.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SelectionModel {

    /**
     * This is zero unless set. It counts in equals like the lists do.
     */
    @JsonProperty("version")
    private int version;

    @JsonProperty("filters")
    private final List<FilterTemplate> filters = new ArrayList<>();

    @JsonProperty("layers")
    private final List<StandardSelectionModel> layers = new ArrayList<>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The filter templates that filter refs in the layers point at; never null.
     */
    public List<FilterTemplate> getFilters() {
        return filters;
    }

    /**
     * The layers in their saved order; never null.
     */
    public List<StandardSelectionModel> getLayers() {
        return layers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectionModel that = (SelectionModel) o;
        // The lists compare in order, so reordering the filters or layers makes two models
        // unequal.
        return version == that.version && filters.equals(that.filters) && layers.equals(that.layers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, filters, layers);
    }

    @Override
    public String toString() {
        // The string includes every template and layer, so it grows with the model.
        return "SelectionModel{" +
            "version=" + version +
            ", filters=" + filters +
            ", layers=" + layers +
            '}';
    }
}
