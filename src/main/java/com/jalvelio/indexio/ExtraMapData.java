/*
 * Holds one decoded extra map as a list of entries, each a short id paired with a value that is
 * resolved against a key cache.
 */
package com.jalvelio.indexio;

import java.util.List;

class ExtraMapData {
    static interface Value {
        byte[] lookup(ExtraMapCache.KeyCache keyCache);
    }

    static class FullValue implements Value {
        private final byte[] data;
        FullValue(byte[] data) {
            this.data = data;
        }

        @Override
        public byte[] lookup(ExtraMapCache.KeyCache keyCache) {
            // Storing the bytes in a deduplicated cache is what lets a later RefValue find them by
            // index, so each full value must be looked up before any RefValue that points at it.
            if(keyCache.isDeduplicated()) keyCache.add(data);
            return data;
        }
    }

    static class RefValue implements Value {
        private final int index;

        RefValue(int index) {
            this.index = index;
        }

        @Override
        public byte[] lookup(ExtraMapCache.KeyCache keyCache) {
            return keyCache.get(index);
        }
    }

    static class Entry {
        private final short id;
        private final Value value;

        public Entry(short id, Value value) {
            this.id = id;
            this.value = value;
        }

        short getId() {
            return id;
        }

        public Value getValue() {
            return value;
        }
    }

    private final List<Entry> entries;

    public ExtraMapData(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
