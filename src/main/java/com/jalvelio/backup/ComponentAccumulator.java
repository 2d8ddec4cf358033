/*
 * Tallies an item count and a total byte size for one component id, alongside the selection model
 * it was created with. Sizes are fed one at a time through addItem, or two partial tallies are
 * merged with combine, which builds a new object and leaves both inputs unchanged.
 */
package com.jalvelio.backup;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.base.Preconditions;

public class ComponentAccumulator {

    private final VssWriterComponentId componentId;
    private final SelectionModel selectionModel;
    private int itemCount;
    private long totalItemSize;

    public ComponentAccumulator(VssWriterComponentId componentId, SelectionModel selectionModel) {
        this(componentId, selectionModel, 0, 0L);
    }

    public ComponentAccumulator(VssWriterComponentId componentId, SelectionModel selectionModel, int itemCount, long totalItemSize) {
        this.componentId = componentId;
        this.selectionModel = selectionModel;
        this.itemCount = itemCount;
        this.totalItemSize = totalItemSize;
    }

    public VssWriterComponentId getComponentId() {
        return componentId;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void addItem(long size) {
        itemCount++;
        totalItemSize += size;
    }

    public int getItemCount() {
        return itemCount;
    }

    public long getTotalItemSize() {
        return totalItemSize;
    }

    /**
     * Only tallies for the same component id may be merged; any other id makes checkArgument throw
     * IllegalArgumentException. The result keeps this side's selection model. Example: 3 items and
     * 300 bytes combined with 2 items and 50 bytes gives 5 items and 350 bytes.
     */
    public ComponentAccumulator combine(ComponentAccumulator that) {
        Preconditions.checkArgument(this.componentId.equals(that.componentId), "component id must be the same");
        return new ComponentAccumulator(componentId, selectionModel, itemCount + that.itemCount, totalItemSize + that.totalItemSize);
    }
}
