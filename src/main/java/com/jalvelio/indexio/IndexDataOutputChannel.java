/*
 * Writes index data to a seekable channel through a buffer, handing each extra map to an
 * ExtraMapWriter that writes through this same output.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

public class IndexDataOutputChannel extends BufferedSeekableByteChannelDataOutput implements IndexDataOutput {
    private final ExtraMapWriter extraMapWriter = new ExtraMapWriter();

    public IndexDataOutputChannel(SeekableByteChannel channel) {
        // Buffer size of 64 KiB, that is 65536 bytes.
        super(channel, 64*1024);
    }

    @Override
    public void writeExtraMap(ExtraMap extra, ExtraMapCache cache) throws IOException {
        extraMapWriter.writeExtraMap(this, extra, cache);
    }
}
