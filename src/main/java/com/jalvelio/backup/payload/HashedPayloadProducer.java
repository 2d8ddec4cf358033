/*
 * PayloadProducer that passes all its dependencies to the base class and overrides two steps.
 * Items in the missing state go through the same processRestState routine as other states. Hard
 * links are resolved through the HardLinkReferenceRegistry with state ADDED. The registry is kept
 * in its own field and also given to super, so this class reads and updates the same instance the
 * base class holds.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.MissingEntryFactory;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.UUID;
import java.util.function.Function;

public class HashedPayloadProducer extends PayloadProducer {
    /**
     * The same registry instance that the constructor passes to super.
     */
    private final HardLinkReferenceRegistry hardLinkReferenceRegistry;
    public HashedPayloadProducer(
            UUID accountId,
            @Nonnull IndexOutput indexWriter,
            @Nonnull CacheWriter cacheWriter,
            @Nullable CacheReader cacheReader,
            @Nonnull MountInput mountInput,
            @Nonnull Patcher patcher,
            @Nonnull ProcessedStatisticsAccumulator statistics,
            @Nonnull StringResource strRes,
            @Nonnull MissingEntryFactory missingEntryFactory,
            PayloadMissingEntryClassifier missingEntryClassifier,
            Function<TreePath, TreePath> redirectionFunction,
            LocalRemapService localRemapService,
            PreviousIndexIdLookupReader listIndexIdReader,
            IndexEntryReader previousIndexEntryReader,
            IntCounter itemCounter,
            PayloadResult.Visitor payloadResultLoggerVisitor,
            HardLinkReferenceRegistry hardLinkReferenceRegistry,
            boolean localCopyEnable,
            UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator
    ) {
        // The base constructor takes arguments in a different order: itemCounter comes right after
        // patcher, ahead of statistics and strRes.
        super(
                accountId,
                indexWriter,
                cacheWriter,
                cacheReader,
                mountInput,
                patcher,
                itemCounter,
                statistics,
                strRes,
                missingEntryFactory,
                missingEntryClassifier,
                redirectionFunction,
                localRemapService,
                listIndexIdReader,
                previousIndexEntryReader,
                payloadResultLoggerVisitor,
                hardLinkReferenceRegistry,
                localCopyEnable,
                unselectedLinkIndexEntryEvaluator
        );
        this.hardLinkReferenceRegistry = hardLinkReferenceRegistry;
    }

    /**
     * The missingEntry argument is unused here; missing items get the same rest-state processing
     * as other items.
     */
    @Override
    void processMissingState(IndexItemCommonEntry indexItemCommonEntry, ScanItem scanItem, MissingEntry missingEntry) {
        // Use rest-state routine for MISSING entries.
        processRestState(scanItem, indexItemCommonEntry);
    }

    @Override
    void handleHardlink(IndexItemCommonEntry indexItemEntry, ScanItem item, HardLink hardLink) {

        // Reads the registry's current value for the link, passes it to processHardlink with state
        // ADDED, and stores the result under the same link, so each later item sharing the link
        // starts from the value the previous one left.
        hardLinkReferenceRegistry.add(hardLink, processHardlink(item, hardLinkReferenceRegistry.get(hardLink), IndexEntryState.ADDED));
    }
}
