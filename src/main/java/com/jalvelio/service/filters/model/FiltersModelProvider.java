package com.jalvelio.service.filters.model;

import com.jalvelio.dto.filters.FiltersModel;

/**
 * Provides current filter model
 */
public interface FiltersModelProvider {
    /**
     * @return filter model
     */
    FiltersModel getFiltersModel();
}
