/*
 * Wraps a channel, returning the channel to read in its place.
 */
package com.jalvelio.snapshot;

import java.nio.channels.SeekableByteChannel;

public interface SeeekableByteChannelTrackerFactory {
    SeekableByteChannel create(SeekableByteChannel channel);
}
