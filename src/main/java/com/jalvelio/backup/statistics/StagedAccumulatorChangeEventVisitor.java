package com.jalvelio.backup.statistics;

import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanItem;

import java.util.function.Consumer;

/**
 * {@link com.jalvelio.change.ChangeEventVisitor} for the "staged" main backup.
 */
public class StagedAccumulatorChangeEventVisitor extends AbstractAccumulatorChangeEventVisitor {
    private final Consumer<ScanItem> itemConsumer;

    public StagedAccumulatorChangeEventVisitor(Consumer<ScanItem> itemConsumer,
                                               SelectionStatisticsAccumulator accumulator,
                                               StringResource strRes) {
        super(itemConsumer, accumulator, strRes);
        this.itemConsumer = itemConsumer;
    }

    /**
     * Handle when the item could not be accessed on the source.
     * <br>
     * The missing item is passed on to the item consumer.
     */
    @Override
    public void visit(ItemMissingChangeEvent missingChangeEvent) {
        // Missing items are neither counted nor given a last path here; they only go on to the
        // item consumer.
        itemConsumer.accept(missingChangeEvent.getScanItem());
    }
}
