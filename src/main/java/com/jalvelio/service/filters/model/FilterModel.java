/*
 * In-memory set of registered filters, keyed by id in a hash map. Adding never replaces an
 * existing id. Lookups by name ignore case. Equality and hash code depend only on the map
 * contents.
 */
package com.jalvelio.service.filters.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class FilterModel {
    public static final String MODEL_NAME = "FilterModel.json";
    private final Map<Long, RegisteredFilter> filters = Maps.newHashMap();

    public void addFilter(RegisteredFilter filter) {
        // A duplicate id is silently ignored; to replace an entry, call removeFilter first, as
        // FilterService.updateFilter does.
        filters.putIfAbsent(filter.getId(), filter);
    }

    /**
     * Package-private, so only code in this package, such as FilterService, can remove filters.
     */
    void removeFilter(long id) {
        filters.remove(id);
    }

    public List<RegisteredFilter> getFilters() {
        // Returns a new list, so changing it does not affect the model; the order follows the hash
        // map and is unspecified.
        return Lists.newArrayList(filters.values());
    }

    public Optional<RegisteredFilter> getFilter(long id) {
        return Optional.ofNullable(filters.getOrDefault(id, null));
    }

    public Optional<RegisteredFilter> getFilter(String name) {
        // When several names match, which one is returned depends on the unspecified map order.
        return getFilters().stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FilterModel that = (FilterModel) o;
        return filters.equals(that.filters);
    }

    @Override
    public int hashCode() {
        return filters.hashCode();
    }

    @Override
    public String toString() {
        List<RegisteredFilter> filters = getFilters();
        // An empty model reduces to null, which prints as "EMPTY".
        String result = filters.stream().map(RegisteredFilter::toString).reduce((s1, s2) -> s1 + ",\n " + s2).orElse(null);
        return "FilterModel{" + (result == null ? "EMPTY" : "filters=\n" + result) + '}';
    }
}
