/*
 * A name paired with an ItemFilter that has no id yet; unlike RegisteredFilter it accepts nulls
 * and compares by identity.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.selection.ItemFilter;

public class UnregisteredFilter {
    private final String name;
    private final ItemFilter itemFilter;

    public UnregisteredFilter(String name, ItemFilter itemFilter) {
        this.name = name;
        this.itemFilter = itemFilter;
    }

    public String getName() {
        return name;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }
}
