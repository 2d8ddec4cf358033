package com.jalvelio.common;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.google.common.collect.ImmutableList;

/**
 * Adds extra keys and their data to the header of an index that a backup writes.
 */
public interface IndexHeaderCustomizer {

    /**
     * The extra keys this customizer declares in the header.
     */
    ImmutableList<ExtraKeyInfo> getKeys();

    /**
     * The header data stored under those keys.
     */
    ExtraMap getData();
}
