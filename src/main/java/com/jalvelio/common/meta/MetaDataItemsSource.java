package com.jalvelio.common.meta;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Supplier;

/**
 * A source of metadata items whose items are produced only when asked for, e.g. the output model
 * of a VSS feature that is complete only after the backup ran.
 */
@FunctionalInterface
public interface MetaDataItemsSource {

    /**
     * @return the items of this source.
     */
    List<MetaDataItem> getMetaDataItems();

    /**
     * @param other source whose items follow this one's
     * @return a source with the items of this source, then those of {@code other}.
     */
    default MetaDataItemsSource concat(MetaDataItemsSource other) {
        Preconditions.checkNotNull(other);
        // Both sources are asked again on each call; nothing is cached. Guava's immutable list
        // rejects null elements, so a null item from either source fails here.
        return () -> ImmutableList.<MetaDataItem>builder()
                .addAll(getMetaDataItems())
                .addAll(other.getMetaDataItems())
                .build();
    }

    /**
     * @return a source without items.
     */
    static MetaDataItemsSource empty() {
        // Refers to the no-argument ImmutableList.of, so every call yields an empty immutable
        // list.
        return ImmutableList::of;
    }

    /**
     * @param producer produces the single item; called on each request, so the item reflects the
     *                 state of its model at that time
     * @return a source with the one item that {@code producer} makes.
     */
    static MetaDataItemsSource lazy(Supplier<MetaDataItem> producer) {
        Preconditions.checkNotNull(producer);
        // ImmutableList.of rejects null, so the producer must not return null.
        return () -> ImmutableList.of(producer.get());
    }
}
