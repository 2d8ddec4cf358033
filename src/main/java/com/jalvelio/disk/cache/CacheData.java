/*
 * Holds the ordered ScanItemData list of one cache entry as Jackson reads or writes it, and turns
 * it back into ScanItem objects under a given parent path.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanItem;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CacheData {

    private List<ScanItemData> items;

    @JsonCreator
    CacheData(@JsonProperty("scanItems") List<ScanItemData> items) {
        this.items = items;
    }

    /**
     * Converts each stored item with the same parent, keeping list order; the result is a new
     * list, separate from items.
     */
    public List<ScanItem> convert(TreePath parent) {
        return items.stream()
                .map(scanItemData -> scanItemData.convert(parent))
                .collect(Collectors.toList());
    }

    public void setItems(List<ScanItemData> items) {
        this.items = items;
    }

    public List<ScanItemData> getItems() {
        return items;
    }

    /**
     * Two instances are equal when their item lists are equal element by element, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof CacheData cacheData)) {
            return false;
        } else {
            return Objects.equals(getItems(), cacheData.getItems());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getItems());
    }
}
