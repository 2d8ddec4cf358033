/*
 * Wraps each channel it is given in a SeeekableByteChannelTracker bound to a single restore
 * execution accumulator, so every channel this factory creates reports to that same accumulator.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.jalvelio.snapshot.SeeekableByteChannelTrackerFactory;

import java.nio.channels.SeekableByteChannel;

public class SeeekableByteChannelTrackerFactoryImpl implements SeeekableByteChannelTrackerFactory {
  private final RestoreExecutionAccumulator restoreExecutionAccumulator;
  public SeeekableByteChannelTrackerFactoryImpl(final RestoreExecutionAccumulator restoreExecutionAccumulator) {
    this.restoreExecutionAccumulator = restoreExecutionAccumulator;
  }
  @Override
  public SeekableByteChannel create(final SeekableByteChannel seekableByteChannel) {
    return new SeeekableByteChannelTracker(seekableByteChannel, this.restoreExecutionAccumulator);
  }
}
