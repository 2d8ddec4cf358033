/*
 * Turns filter references read from a stored selection back into runtime filters by looking each
 * reference's id up in maps of name and time templates keyed by ref id. Name templates hold a
 * schema pattern, which a fresh SchemaPatternConverter turns into a runtime pattern on every call.
 * Time templates hold a time that is copied straight across. Both maps must already contain every
 * template a reference points to before any load call.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.ItemNameFilterRef;
import com.jalvelio.selection.schema.ItemTimeFilterRef;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.NodeNameFilterRef;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.google.common.base.Preconditions;

import java.util.Map;

class FilterLoader {
    private final Map<Integer, NameFilterTemplate> nameFilterMap;
    private final Map<Integer, TimeFilterTemplate> timeFilterMap;

    public FilterLoader(Map<Integer, NameFilterTemplate> nameFilterMap, Map<Integer, TimeFilterTemplate> timeFilterMap) {
        this.nameFilterMap = nameFilterMap;
        this.timeFilterMap = timeFilterMap;
    }

    public ItemNameFilter load(ItemNameFilterRef filterRef) {
        NameFilterTemplate template = this.nameFilterMap.get(filterRef.getRefId());
        // A reference whose id is missing from the map fails here with a NullPointerException that
        // names the id, instead of producing a filter with no pattern.
        Preconditions.checkNotNull(template, "unknown name template %s", filterRef.getRefId());

        // A new converter is needed for each call because the converter keeps its result in a
        // field.
        SchemaPatternConverter converter = new SchemaPatternConverter();
        template.getPattern().accept(converter);

        return new ItemNameFilter(template.getRuleId(), converter.getPattern(), template.isRecursive());
    }

    public NodeNameFilter load(NodeNameFilterRef filterRef) {
        // Item and node name filters look up the same map, so an id resolves to the same template
        // whichever reference type carries it.
        NameFilterTemplate template = this.nameFilterMap.get(filterRef.getRefId());
        Preconditions.checkNotNull(template, "unknown name template %s", filterRef.getRefId());

        SchemaPatternConverter converter = new SchemaPatternConverter();
        template.getPattern().accept(converter);

        return new NodeNameFilter(template.getRuleId(), converter.getPattern(), template.isRecursive());
    }

    public ItemTimeFilter load(ItemTimeFilterRef filterRef) {
        TimeFilterTemplate template = this.timeFilterMap.get(filterRef.getRefId());
        Preconditions.checkNotNull(template, "unknown time template %s", filterRef.getRefId());
        // The template's time becomes the filter's time. FilterPersistor fills this value from
        // getLastModified.
        return new ItemTimeFilter(template.getRuleId(), template.getTime(), template.isRecursive());
    }
}
