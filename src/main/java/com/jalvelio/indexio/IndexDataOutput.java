/*
 * Extends plain data output with writing an extra map against a key cache.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

public interface IndexDataOutput extends DataOutput {
    void writeExtraMap(ExtraMap extra, ExtraMapCache cache) throws IOException;
}
