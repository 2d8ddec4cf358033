/*
 * Holds three ordered, final ref lists that are handed out live. Deserialization fills them
 * through the private @JsonProperty setters, which copy into the existing lists with
 * FilteredRules.replace, so the list objects never change. A JSON null clears a list, and a
 * missing property leaves it empty. Equality compares the three lists in order.
 */
package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stored global exclusions of a layer: refs to item name, item time and node name filters.
 */
public class GlobalSelectionModel {
    private final List<ItemNameFilterRef> itemName = new ArrayList<>();
    private final List<ItemTimeFilterRef> itemTime = new ArrayList<>();
    private final List<NodeNameFilterRef> nodeName = new ArrayList<>();

    public List<ItemNameFilterRef> getItemName() {
        return itemName;
    }

    @JsonProperty("itemName")
    private void setItemName(List<ItemNameFilterRef> refs) {
        FilteredRules.replace(itemName, refs);
    }

    public List<ItemTimeFilterRef> getItemTime() {
        return itemTime;
    }

    @JsonProperty("itemTime")
    private void setItemTime(List<ItemTimeFilterRef> refs) {
        FilteredRules.replace(itemTime, refs);
    }

    public List<NodeNameFilterRef> getNodeName() {
        return nodeName;
    }

    @JsonProperty("nodeName")
    private void setNodeName(List<NodeNameFilterRef> refs) {
        FilteredRules.replace(nodeName, refs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlobalSelectionModel that = (GlobalSelectionModel) o;
        // Elements compare by FilterRef equality, which needs the same ref class and the same ref
        // id.
        return itemName.equals(that.itemName) && itemTime.equals(that.itemTime) && nodeName.equals(that.nodeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemName, itemTime, nodeName);
    }
}
