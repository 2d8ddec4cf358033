/*
 * Writes to a critical channel and repeats each write, position change and truncate on a mirror
 * channel, while reads come from the mirror and the critical channel is then moved to match it.
 * Failures of the critical channel in write, position and truncate reach the caller. Mirror
 * IOExceptions in those calls are logged at debug, and the mirror is closed and set to null for
 * good. Once either channel is null, the getters send critical calls to whichever channel remains
 * and mirror calls to an EmptySeekableByteChannel.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekableByteSplitChannel implements SeekableByteChannel {

    private final Logger LOGGER = LoggerFactory.getLogger(SeekableByteSplitChannel.class);

    private SeekableByteChannel criticalChannel;
    private SeekableByteChannel nonCriticalChannel;


    public SeekableByteSplitChannel(SeekableByteChannel criticalChannel, SeekableByteChannel nonCriticalChannel) {
        this.criticalChannel = criticalChannel;
        this.nonCriticalChannel = nonCriticalChannel;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // An IOException from this read reaches the caller; only a failure while moving the
        // critical channel afterwards is caught, and that drops the mirror.
        int read = getNonCriticalChannel().read(dst);
        try {
            // The critical channel is moved to the mirror's read position while both are present.
            if (criticalChannel != null && nonCriticalChannel != null) {
                getCriticalChannel().position(nonCriticalChannel.position());
            }
        } catch (IOException ex) {
            channelFailure("Could not read from non critical channels");
        }
        return read;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // The critical write moves src forward, so the mirror writes the same bytes from a
        // duplicate of the buffer.
        int start = src.position();
        ByteBuffer mirror = src.duplicate();
        int len = getCriticalChannel().write(src);
        try {
            // We assume that the position of the primary channel was changed
            mirror.limit(start + len);
            getNonCriticalChannel().write(mirror);
        } catch (IOException ex) {
            channelFailure("Could not write to non critical channels");
        }
        // Make sure src is in sync with this channel regardless if the alternate write fails or not.
        src.position(start + len);
        return len;
    }

    @Override
    public long position() throws IOException {
        return getCriticalChannel().position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        getCriticalChannel().position(newPosition);
        try {
            getNonCriticalChannel().position(newPosition);
        } catch (IOException ex) {
            channelFailure("Could not set new position of non critical channels");
        }
        return this;
    }

    @Override
    public long size() throws IOException {
        return getCriticalChannel().size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        getCriticalChannel().truncate(size);
        try {
            getNonCriticalChannel().truncate(size);
        } catch (IOException ex) {
            channelFailure("Could not truncate non critical channels");
        }
        return this;
    }

    @Override
    public boolean isOpen() {
        return getCriticalChannel().isOpen();
    }

    @Override
    public void close() throws IOException {
        try {
            getNonCriticalChannel().close();
        } catch (IOException e) {
            LOGGER.debug("Could not close non critical channels");
        } finally {
            // The finally block closes the critical channel even when closing the mirror throws.
            getCriticalChannel().close();
        }
    }

    private void channelFailure(String msg) {
        LOGGER.debug(msg);
        closeNonCriticalChannel();
        nonCriticalChannel = null;
    }

    private void closeNonCriticalChannel() {
        if (nonCriticalChannel != null) {
            try {
                nonCriticalChannel.close();
            } catch (IOException e) {
                LOGGER.debug("Could not close non critical channels");
            }
        }
    }

    /**
     * With the critical channel null, calls go to the mirror instead, and with both null each call
     * gets a fresh ExceptionThrowingSeekableByteChannel.
     */
    private SeekableByteChannel getCriticalChannel() {
        if (criticalChannel != null) {
            return criticalChannel;
        }
        if (nonCriticalChannel != null) {
            return nonCriticalChannel;
        }
        return new ExceptionThrowingSeekableByteChannel();
    }

    /**
     * The mirror is used only while both channels exist. Otherwise mirror-side calls go to a fresh
     * EmptySeekableByteChannel, which keeps them away from the channel already serving as
     * critical.
     */
    private SeekableByteChannel getNonCriticalChannel() {
        if (criticalChannel == null || nonCriticalChannel == null) {
            return new EmptySeekableByteChannel();
        }
        return nonCriticalChannel;
    }
}
