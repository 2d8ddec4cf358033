/*
 * Sorts stored filter templates into two caller-owned maps keyed by ref id, name templates in one
 * and time templates in the other, ready for FilterLoader lookups. When a template's id is already
 * present, the earlier entry is replaced.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.TimeFilterTemplate;

import java.util.Map;

class LoadFilterTemplateVisitor implements FilterTemplateVisitor {
    private final Map<Integer, NameFilterTemplate> nameFilterMap;
    private final Map<Integer, TimeFilterTemplate> timeFilterMap;

    public LoadFilterTemplateVisitor(Map<Integer, NameFilterTemplate> nameFilterMap, Map<Integer, TimeFilterTemplate> timeFilterMap) {
        this.nameFilterMap = nameFilterMap;
        this.timeFilterMap = timeFilterMap;
    }

    @Override
    public void visit(NameFilterTemplate subject) {
        this.nameFilterMap.put(subject.getRefId(), subject);
    }

    @Override
    public void visit(TimeFilterTemplate subject) {
        this.timeFilterMap.put(subject.getRefId(), subject);
    }
}
