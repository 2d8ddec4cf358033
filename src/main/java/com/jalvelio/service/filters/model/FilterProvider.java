/*
 * Looks up a registered filter by id; the result is empty when the id is absent.
 */
package com.jalvelio.service.filters.model;

import java.util.Optional;

public interface FilterProvider {
    Optional<RegisteredFilter> getFilter(long id);
}
