/*
 * Turns a list of item meta readers into a series of meta streams. Each readStream call takes the
 * next reader and wraps it in an ItemMetaStream, and returns empty once the list is used up. The
 * reader runs only when applyTo is first called, and its result is cached, so later applyTo calls
 * add the same item without reading again.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.StreamInput;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see UnixMountInput
 */
public class UnixItemMetaStream implements StreamInput {
    private static final Logger log = LoggerFactory.getLogger(UnixItemMetaStream.class);

    private final ScanItem item;
    /**
     * A single cursor over the reader list; each readStream call consumes one reader, so this
     * object can be walked through only once.
     */
    private final Iterator<UnixItemMetaReader> iter;
    private final StringResource strRes;

    public UnixItemMetaStream(ScanItem item, List<UnixItemMetaReader> itemMetaReaders, StringResource strRes) {
        this.item = item;
        this.iter = itemMetaReaders.iterator();
        this.strRes = strRes;
    }

    @Override
    public Optional<ItemStream> readStream() {
        if (!iter.hasNext()) return Optional.empty();

        final UnixItemMetaReader reader = iter.next();

        return Optional.of(new ItemMetaStream() {
            // null means the reader has not run yet; an empty Optional means it ran and found no
            // item, or its read failed.
            private Optional<ExtraItem> cachedItem;
            // Stays 0 unless the read throws, then becomes 1 and is reported on every later
            // applyTo as well.
            private int failureCount;

            @Override
            public boolean isMeta() {
                return true;
            }

            @Override
            public MetaResult applyTo(ExtraMap extraMap) {
                if (!isItemCached()) {
                    populateCachedItem();
                }
                // For example, after a failed read, applyTo returns the given map unchanged
                // together with failure count 1.
                return new MetaResult(applyCachedItem(extraMap), failureCount);
            }

            private boolean isItemCached() {
                return cachedItem != null;
            }

            // An IOException is logged and stored as an empty result, so the failing read is not
            // tried again on later applyTo calls.
            private void populateCachedItem() {
                try {
                    cachedItem = reader.read(item);
                } catch (IOException ex) {
                    cachedItem = Optional.empty();
                    failureCount = 1;
                    log.error(reader.createErrorMessage(item, strRes), ex);
                }
            }

            private ExtraMap applyCachedItem(ExtraMap extraMap) {
                if (cachedItem.isPresent()) {
                    return extraMap.put(cachedItem.get().key, cachedItem.get().value);
                }
                return extraMap;
            }

            @Override
            public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
                return visitor.visit(this);
            }

            @Override
            public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
                return visitor.visit(this);
            }

            @Override
            public void close() {
                // nothing to close
            }
        });
    }
}
