/*
 * Reads extra maps against a key cache that is either supplied up front or built from the first
 * key list read. Without a supplied cache, readExtraMapKeys must run first, since readExtraMap and
 * getCache throw NullPointerException while the cache is null.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

public class FullExtraMapReader extends AbstractExtraMapReader {
    private ExtraMapCache cache;

    public FullExtraMapReader() {
        this(null);
    }

    public FullExtraMapReader(ExtraMapCache cache) {
        this.cache = cache;
    }

    @Override
    public ImmutableList<ExtraKeyInfo> readExtraMapKeys(IndexDataInput input) throws IOException {
        final ImmutableList<ExtraKeyInfo> list = super.readExtraMapKeys(input);
        // Only the first key list builds a cache; later calls return their list but keep the
        // existing cache.
        if(cache == null) cache = ExtraMapCache.builder(list).build();
        return list;
    }

    @Override
    public ExtraMap readExtraMap(IndexDataInput input) throws IOException {
        Preconditions.checkNotNull(cache, "cache");
        return input.readExtraMap(cache);
    }

    @Override
    public ExtraMapCache getCache() {
        Preconditions.checkNotNull(cache, "cache");
        return cache;
    }
}
