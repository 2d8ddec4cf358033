/*
 * Decorator that reports channel failures to a FailureToken before passing them on. Every
 * operation except isOpen forwards to the wrapped channel; if it throws an IOException or
 * RuntimeException, the token's fail is called with it and the same exception is then rethrown, so
 * callers still see the original error while the token records that a failure happened. The
 * decorator keeps no state of its own beyond the two references.
 */
package com.jalvelio.disk;

import com.jalvelio.common.FailureToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

class FallibleSeekableByteChannel implements SeekableByteChannel {

    private final SeekableByteChannel channel;
    /**
     * Told about every failure seen through this channel; a token that records failures lets later
     * steps check for them instead of relying on the exception reaching them.
     */
    private final FailureToken failureToken;

    FallibleSeekableByteChannel(SeekableByteChannel channel, FailureToken failureToken) {
        this.channel = channel;
        this.failureToken = failureToken;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        try {
            return channel.read(dst);
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        try {
            return channel.write(src);
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public long position() throws IOException {
        try {
            return channel.position();
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        try {
            return channel.position(newPosition);
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public long size() throws IOException {
        try {
            return channel.size();
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        try {
            return channel.truncate(size);
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // A failure while closing is recorded too, since it can mean written data did not reach
        // the channel.
        try {
            channel.close();
        } catch (IOException | RuntimeException ex) {
            failureToken.fail(ex);
            throw ex;
        }
    }
}
