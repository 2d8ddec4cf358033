package com.jalvelio.backup;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.security.MessageDigest;

/**
 * Feeds every byte written to the wrapped channel into a digest, so the digest covers the data as
 * it went in (for an index output: before compression and encryption). The digest is owned by the
 * caller, which reads it when the output is complete.
 */
public class HashingSeekableByteChannel extends WriteObservingSeekableByteChannel {
    private final MessageDigest digest;

    public HashingSeekableByteChannel(SeekableByteChannel delegate, MessageDigest digest) {
        super(delegate);
        this.digest = Preconditions.checkNotNull(digest, "digest");
    }

    @Override
    protected void written(ByteBuffer writtenBytes) {
        // update(ByteBuffer) digests from position to limit and leaves the position at the limit,
        // so the buffer passed in is consumed here.
        digest.update(writtenBytes);
    }
}
