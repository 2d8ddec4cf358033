package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes Unix item metadata.
 */
public interface UnixItemMetaWriter {
    /**
     * Indicates whether this is an extra item, which is omitted unless
     * extra data restoration is requested.
     */
    boolean isExtra();
    
    /**
     * Matched against extra map keys; must be unique among the registered writers.
     */
    String getKey();
    
    void write(Path path, ExtraData extraData) throws IOException;
}
