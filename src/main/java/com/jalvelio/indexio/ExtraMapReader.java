/*
 * Reads the extra map key list and extra maps from index input, and exposes the key cache used to
 * decode them.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

public interface ExtraMapReader {
    ImmutableList<ExtraKeyInfo> readExtraMapKeys(IndexDataInput input) throws IOException;
    ExtraMap readExtraMap(IndexDataInput input) throws IOException;
    ExtraMapCache getCache();
}
