/*
 * Persists a global filter and appends the returned reference to the matching list of the global
 * selection model: item name, item time or node name. Because FilterPersistor deduplicates, a
 * filter equal to one already saved adds its existing reference again rather than a new template.
 */
package com.jalvelio.selection;

import com.jalvelio.selection.schema.GlobalSelectionModel;
import com.jalvelio.selection.schema.ItemNameFilterRef;

class SaveFilterVisitor implements FilterVisitor {
    private final FilterPersistor filterPersistor;
    private final GlobalSelectionModel global;

    SaveFilterVisitor(FilterPersistor filterPersistor, GlobalSelectionModel global) {
        this.filterPersistor = filterPersistor;
        this.global = global;
    }

    @Override
    public void visit(ItemNameFilter filter) {
        ItemNameFilterRef filterRef = this.filterPersistor.persist(filter);
        this.global.getItemName().add(filterRef);
    }

    @Override
    public void visit(ItemTimeFilter filter) {
        this.global.getItemTime().add(this.filterPersistor.persist(filter));
    }

    @Override
    public void visit(NodeNameFilter filter) {
        this.global.getNodeName().add(this.filterPersistor.persist(filter));
    }
}
