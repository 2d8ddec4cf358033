/*
 * Gives stack traces ids by content, so that traces with the same frames get the same id. Each
 * frame's toString text is fed as UTF-8 into a SHA-1 digest. The digest is wrapped in a Key and
 * looked up in a map. A digest seen for the first time takes the next counter value, starting at
 * 0. The StackTrace is then built with that id and the frames.
 */
package com.jalvelio.ui.guipolicy;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates stack traces, giving the same id to stack traces whose frames are identical.
 */
class StackTraceFactory {
    /**
     * Because Collections.synchronizedMap runs computeIfAbsent under its lock, the counter
     * increment in the mapping function also runs under that lock.
     */
    private final Map<Key, Integer> stackTraceIds = Collections.synchronizedMap(new HashMap<>());
    private int nextStackTraceId;

    StackTrace getStackTrace(List<StackTraceElement> frames) {
        Key key = getStackTraceHash(frames);
        int id = getStackTraceId(key);
        return new StackTrace(id, frames);
    }

    private Integer getStackTraceId(Key key) {
           // The first distinct trace gets 0, the next 1, and so on; a repeat returns the stored
           // id without touching the counter.
           return stackTraceIds.computeIfAbsent(key, k -> nextStackTraceId++);
    }

    private Key getStackTraceHash(List<StackTraceElement> frames) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            for (StackTraceElement frame : frames) {
                digest.update(frame.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new Key(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // The checked exception becomes an unchecked one, so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the digest so that two arrays with the same bytes count as equal map keys, since
     * arrays themselves use identity for equals and hashCode.
     */
    private static class Key {
        private final byte[] hash;

        Key(byte[] hash) {
            Preconditions.checkNotNull(hash);
            this.hash = hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key that = (Key) o;

            return Arrays.equals(hash, that.hash);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(hash);
        }
    }
}
