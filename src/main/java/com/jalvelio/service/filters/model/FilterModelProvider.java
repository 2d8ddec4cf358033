package com.jalvelio.service.filters.model;

/**
 * Provides current filter model
 */
public interface FilterModelProvider {
    /**
     * @return filter model
     */
    FilterModel getFilterModel();
}
