/*
 * Supplies one scanned file's data for backup: extra metadata from the item meta readers, an
 * optional hard-link identity and a sequence of streams. readStream first hands out one meta
 * stream per reader through a UnixItemMetaStream created on first use. Once those run out, it
 * falls back to the file content stream from DiskItemInput.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see UnixMountInput
 */
public class UnixItemInput extends DiskItemInput {
    private static final Logger LOG = LoggerFactory.getLogger(UnixItemInput.class);

    /**
     * Created on the first readStream call and then kept, so each later call moves on to the next
     * reader instead of starting over.
     */
    private UnixItemMetaStream metaStream;
    private final List<UnixItemMetaReader> itemMetaReaders;
    private final StringResource strRes;

    public UnixItemInput(
            ScanItem item, DecoupledStreamProvider decoupledStreamProvider,
            List<UnixItemMetaReader> itemMetaReaders,
            StringResource strRes
    ) {
        super(item, decoupledStreamProvider);
        this.itemMetaReaders = itemMetaReaders;
        this.strRes = strRes;
    }

    @Override
    public MetaResult readMeta() {
        // Runs every reader eagerly against the item. An IOException from a reader is logged and
        // counted in the result rather than thrown.
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;
        for (UnixItemMetaReader reader : itemMetaReaders) {
            try {
                Optional<ExtraItem> extraItem = reader.read(item);
                if (extraItem.isPresent()) {
                    extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
                }
            } catch (IOException ex) {
                LOG.error(reader.createErrorMessage(item, strRes), ex);
                failureCount++;
            }
        }
        return new MetaResult(extraMap, failureCount);
    }

    @Override
    public Optional<HardLink> readHardLink() {
        // Present only when the item's extras hold bytes stored by UnixHardLink.applyTo under this
        // same key.
        ExtraData data = item.getExtra().get("UNIX_HARDLINK_INFO");
        if (data != null) {
            return Optional.of(UnixHardLink.decode(data.getData()));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ItemStream> readStream() throws IOException {
        if (metaStream == null) {
            metaStream = new UnixItemMetaStream(item, itemMetaReaders, strRes);
        }
        Optional<ItemStream> nextItem = metaStream.readStream();
        if (nextItem.isPresent()) {
            return nextItem;
        } else if (!item.isLink() && item.getSize() != 0) {
            return super.readStream();
        }
        return Optional.empty();
    }
}
