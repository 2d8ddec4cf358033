/*
 * Builds the stored form of runtime filters. Each distinct filter becomes one template appended to
 * a shared list, and the caller gets back a reference holding that template's id. Ids are derived
 * from the list size, so the list must start empty and should grow only through this class. Three
 * maps, one per filter kind, remember the reference each filter already received, so repeated
 * filters reuse it and add no new template.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.ItemNameFilterRef;
import com.jalvelio.selection.schema.ItemTimeFilterRef;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.NodeNameFilterRef;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

class FilterPersistor {
    private final List<FilterTemplate> filterModel;
    private final Map<ItemNameFilter, ItemNameFilterRef> itemNameFilters;
    private final Map<ItemTimeFilter, ItemTimeFilterRef> itemTimeFilters;
    private final Map<NodeNameFilter, NodeNameFilterRef> nodeNameFilters;

    FilterPersistor(List<FilterTemplate> filterModel) {
        Preconditions.checkNotNull(filterModel, "filterModel");
        // A list that already held templates would make size()+1 collide with ids already in it.
        Preconditions.checkArgument(filterModel.isEmpty(), "filter model must be empty");
        this.filterModel = filterModel;
        this.itemNameFilters = Maps.newHashMap();
        this.itemTimeFilters = Maps.newHashMap();
        this.nodeNameFilters = Maps.newHashMap();
    }

    public ItemNameFilterRef persist(ItemNameFilter filter) {
        // Duplicate detection relies on the filter's equals and hashCode. Filters that are equal
        // by those share one template and the same reference object.
        if (this.itemNameFilters.containsKey(filter)) {
            return this.itemNameFilters.get(filter);
        }

        ItemNameFilterRef filterRef = new ItemNameFilterRef();
        // Ids start at 1 and follow append order. With two templates already in the list, this
        // filter gets id 3 and the name "filter-3". All three persist methods draw from this one
        // counter, so ids stay unique across filter kinds.
        int refId = this.filterModel.size() + 1;
        filterRef.setRefId(refId);
        this.itemNameFilters.put(filter, filterRef);

        // The runtime pattern is visited to produce its schema form, which the template stores.
        PatternConverter converter = new PatternConverter();
        filter.getPattern().accept(converter);

        NameFilterTemplate template = new NameFilterTemplate();
        template.setRefId(refId);
        template.setName("filter-"+refId);
        template.setRuleId(filter.getRuleId());
        template.setPattern(converter.getPattern());
        template.setRecursive(filter.isRecursive());

        this.filterModel.add(template);

        return filterRef;
    }

    public NodeNameFilterRef persist(NodeNameFilter filter) {
        if (this.nodeNameFilters.containsKey(filter)) {
            return this.nodeNameFilters.get(filter);
        }

        NodeNameFilterRef filterRef = new NodeNameFilterRef();
        // Uses the same id scheme as the item name case, so item and node name templates share one
        // id sequence.
        int refId = this.filterModel.size() + 1;
        filterRef.setRefId(refId);
        this.nodeNameFilters.put(filter, filterRef);

        PatternConverter converter = new PatternConverter();
        filter.getPattern().accept(converter);

        NameFilterTemplate template = new NameFilterTemplate();
        template.setRefId(refId);
        template.setName("filter-"+refId);
        template.setRuleId(filter.getRuleId());
        template.setPattern(converter.getPattern());
        template.setRecursive(filter.isRecursive());

        this.filterModel.add(template);

        return filterRef;
    }

    public ItemTimeFilterRef persist(ItemTimeFilter filter) {
        if (this.itemTimeFilters.containsKey(filter)) {
            return this.itemTimeFilters.get(filter);
        }

        ItemTimeFilterRef filterRef = new ItemTimeFilterRef();
        int refId = this.filterModel.size() + 1;
        filterRef.setRefId(refId);
        this.itemTimeFilters.put(filter, filterRef);

        TimeFilterTemplate template = new TimeFilterTemplate();
        template.setRefId(refId);
        template.setName("filter-"+refId);
        template.setRuleId(filter.getRuleId());
        // The filter's last-modified time is stored as the template time, which FilterLoader reads
        // back through getTime.
        template.setTime(filter.getLastModified());
        template.setRecursive(filter.isRecursive());

        this.filterModel.add(template);

        return filterRef;
    }
}
