package com.jalvelio.ui.filters;

import com.jalvelio.selection.ItemNameFilter;
import com.google.common.base.Preconditions;

/**
 * One named item-name filter as the filters dialog shows it: the service's rule id, the name, the
 * specification text (one wildcard pattern per line) and the filter built from it.
 * <p>
 * Two models are equal when they have the same rule id, so an updated copy replaces the old entry
 * in the list. The list shows the name.
 */
public class FilterUiModel {

    /**
     * The id is the model's only identity and never changes once the model is built.
     */
    private final long id;
    private String name;
    private String spec;
    /**
     * This is fixed at construction. setSpec changes only the text, not this filter.
     */
    private final ItemNameFilter filter;

    public FilterUiModel(long id, String name, String spec, ItemNameFilter filter) {
        this.id = id;
        this.name = Preconditions.checkNotNull(name);
        this.spec = Preconditions.checkNotNull(spec);
        // Unlike name and spec, the filter is not null-checked.
        this.filter = filter;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = Preconditions.checkNotNull(spec);
    }

    public ItemNameFilter getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FilterUiModel)) {
            return false;
        }
        // Name and spec are ignored, so a renamed copy still equals the original.
        return id == ((FilterUiModel) o).id;
    }

    @Override
    public int hashCode() {
        // This hashes only the id, matching equals, so changing name or spec keeps a model's hash
        // set position valid.
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
