/*
 * Immutable value that pairs a numeric id and a name with an ItemFilter. The constructor rejects a
 * null name or filter, so equals and hashCode can use both fields without null checks. Equality
 * and hashing both use all three fields, so they stay consistent.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.selection.ItemFilter;
import com.google.common.base.Preconditions;

public class RegisteredFilter {
    private final long id;
    private final String name;
    private final ItemFilter itemFilter;

    public RegisteredFilter(long id, String name, ItemFilter itemFilter) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(itemFilter, "itemFilter");
        this.id = id;
        this.name = name;
        this.itemFilter = itemFilter;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RegisteredFilter filter = (RegisteredFilter) o;

        if (id != filter.id) {
            return false;
        }
        if (!name.equals(filter.name)) {
            return false;
        }
        return itemFilter.equals(filter.itemFilter);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half onto its low half. For example,
        // id 1L<<32 hashes its id part to 1, the same as id 1.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + name.hashCode();
        result = 31 * result + itemFilter.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Filter{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", itemFilter=" + itemFilter +
            '}';
    }
}
