package com.jalvelio.backup.patching;

import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexItemCommonEntry;

import jakarta.annotation.Nullable;

/**
 * Chooses the previous thumbprint and the patch mode for embedded and normal writes of one item.
 */
class ItemPatchDetail {
    //if previous item is null or its thumbprint has hash type none, regardless of the other parameters it is just being added (IOW, COPY)
    //if cache entry is null, regardless of embedded or not, it has to be copied
    //else if it is a real hash embed previous thumbprint, it might be patched
    //else when embedded thumbprint, re-add by embedding previous thumbprint

    private final Thumbprint previousThumbprint;
    private final PatchMode embeddedMode;
    private final PatchMode normalMode;

    private ItemPatchDetail(Thumbprint previousThumbprint, PatchMode embeddedMode, PatchMode normalMode) {
        this.previousThumbprint = previousThumbprint;
        this.embeddedMode = embeddedMode;
        this.normalMode = normalMode;
    }

    Thumbprint getPreviousThumbprint() {
        return previousThumbprint;
    }

    PatchMode getEmbeddedMode() {
        return embeddedMode;
    }

    PatchMode getNormalMode() {
        return normalMode;
    }

    static ItemPatchDetail calculatePatchDetail(@Nullable IndexItemCommonEntry previousItem, @Nullable CacheEntryReader cacheEntryReader) {
        ItemPatchDetail detail;
        if (previousItem == null) {
            // When item did not exist in the previous payload we add it
            detail = ITEM_PATCH_DETAIL_ADDED_NEW;
        } else if (cacheEntryReader == null) {
            //if cache entry is null, regardless of embedded or not, it has to be copied
            detail = previousItem.getThumbprint().getHash().getType() == HashType.NONE
                ? ITEM_PATCH_DETAIL_ADDED_NEW
                : reAdd(previousItem.getThumbprint());
        } else {
            // With both a previous item and a cache entry, the hash type decides whether patching
            // is possible.
            switch (previousItem.getThumbprint().getHash().getType()) {
                case NONE:
                    detail = ITEM_PATCH_DETAIL_ADDED_NEW;
                    break;
                // Only real content hashes can serve as a patch base; normal mode patches,
                // embedded mode re-adds.
                case COMPOUND:
                case SHA256:
                case MD5:
                    detail = patchOrAdd(previousItem.getThumbprint());
                    break;
                // Embedded thumbprints carry no cache footprints to patch against, so both modes
                // re-add.
                case EMBEDDED:
                    detail = reAdd(previousItem.getThumbprint());
                    break;
                // A new HashType constant must be given a case here, or every item with it fails.
                default:
                    throw new IllegalStateException("unknown hash type " + previousItem.getThumbprint().getHash().getType());
            }
        }
        return detail;
    }

    /**
     * Shared instance with Thumbprint.NONE, so no previous thumbprint is embedded.
     */
    private static final ItemPatchDetail ITEM_PATCH_DETAIL_ADDED_NEW = new ItemPatchDetail(Thumbprint.NONE, PatchMode.ADDED_NEW, PatchMode.ADDED_NEW);

    private static ItemPatchDetail reAdd(Thumbprint previousThumbprint) {
        return new ItemPatchDetail(previousThumbprint, PatchMode.RE_ADDED, PatchMode.RE_ADDED);
    }

    private static ItemPatchDetail patchOrAdd(Thumbprint patchThumbprint) {
        return new ItemPatchDetail(patchThumbprint, PatchMode.RE_ADDED, PatchMode.PATCH);
    }
}
