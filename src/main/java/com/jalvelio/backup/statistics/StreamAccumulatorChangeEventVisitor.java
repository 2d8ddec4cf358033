package com.jalvelio.backup.statistics;

import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanItem;

import java.util.function.Consumer;

/**
 * {@link com.jalvelio.change.ChangeEventVisitor} for the "stream" backup.
 */
public class StreamAccumulatorChangeEventVisitor extends AbstractAccumulatorChangeEventVisitor {
    private final SelectionStatisticsAccumulator accumulator;
    private final Consumer<ScanItem> itemConsumer;

    public StreamAccumulatorChangeEventVisitor(Consumer<ScanItem> itemConsumer,
                                               SelectionStatisticsAccumulator accumulator,
                                               StringResource strRes) {
        super(itemConsumer, accumulator, strRes);
        this.itemConsumer = itemConsumer;
        this.accumulator = accumulator;
    }

    /**
     * Handle when an item could not be accessed on the source.<br>
     * <br>
     * The item is counted in the missing statistics and passed on to the item consumer.
     */
    @Override
    public void visit(ItemMissingChangeEvent missingChangeEvent) {
        // Sets the last path, counts the item and its size as missing, then passes it on, so the
        // statistics are updated before the consumer sees the item.
        TreePath path = missingChangeEvent.getScanItem().getPath();
        accumulator.setLastPath(path);
        accumulator.missingItem(missingChangeEvent.getScanItem().getSize());
        itemConsumer.accept(missingChangeEvent.getScanItem());
    }
}
