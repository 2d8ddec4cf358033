/*
 * An immutable holder for a chunk stream's int signature, version byte and key list; getKeys
 * returns the stored ImmutableList itself, typed as List, so callers cannot modify it.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ChunkStreamHeader {
    private final int signature;
    private final byte version;
    private final ImmutableList<SecureKey> keys;
        
    public ChunkStreamHeader(final int signature, final byte version, ImmutableList<SecureKey> keys) {
        this.signature = signature;
        this.version = version;
        this.keys = keys;
    }

    public int getSignature() {
        return signature;
    }

    public byte getVersion() {
        return version;
    }

    public List<SecureKey> getKeys() {
        return keys;
    }
}
