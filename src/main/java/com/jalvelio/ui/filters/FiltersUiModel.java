/*
 * Holds the current filters keyed by id; the service updates this copy after each server call.
 * Listing returns a fresh list sorted by name, so callers can change it without touching the map.
 */
package com.jalvelio.ui.filters;

import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FiltersUiModel
{
    private Map<Long, FilterUiModel> filters = new HashMap<>();

    public List<FilterUiModel> getFilters()
    {
        List<FilterUiModel> list = Lists.newArrayList(filters.values());
        // Collator compares names by the default locale's rules, not by raw character codes.
        list.sort(Comparator.comparing(FilterUiModel::getName, Collator.getInstance()));

        return list;
    }

    public void setFilters(List<FilterUiModel> list)
    {
        Map<Long, FilterUiModel> map = new HashMap<>();
        for (FilterUiModel filter : list)
        {
            map.put(filter.getId(), filter);
        }

        filters = map;
    }

    public void put(FilterUiModel model)
    {
        filters.put(model.getId(), model);
    }

    public void remove(FilterUiModel model)
    {
        filters.remove(model.getId());
    }
}
