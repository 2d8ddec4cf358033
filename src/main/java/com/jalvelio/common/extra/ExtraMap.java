package com.jalvelio.common.extra;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Represents a set of {@link ExtraData}, identified by key. The implementation
 * is immutable (with persistent updates), so thread safe.
 */
public class ExtraMap {

    /**
     * Shared instance for every empty result of of().
     */
    private static final ExtraMap EMPTY = new ExtraMap();

    private final ImmutableMap<String, ExtraData> map;

    private ExtraMap() {
        this.map = ImmutableMap.of();
    }

    private ExtraMap(ImmutableMap<String, ExtraData> map) {
        this.map = map;
    }

    public static ExtraMap empty() {
        return EMPTY;
    }

    /**
     * Null is rejected and an empty map returns the shared EMPTY; other constructors may still
     * create distinct empty instances.
     */
    public static ExtraMap of(ImmutableMap<String, ExtraData> map) {
        if (map == null) {
            throw new IllegalArgumentException("map null");
        }
        if (map.isEmpty()) {
            return empty();
        }
        return new ExtraMap(map);
    }

    /**
     * @param key {@link ExtraData} key
     *
     * @return whether an {@link ExtraData} exists for the key,
     *          or false if either the map is empty or no data
     *          exists.
     */
    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    /**
     * @param key {@link ExtraData} key
     *
     * @return the {@link ExtraData} for the key, otherwise null if the map
     *          is empty or if no data exists.
     */
    public ExtraData get(String key) {
        return this.map.get(key);
    }

    /**
     * @return true if empty
     */
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    /**
     * @return iterable {@link ExtraData} entries
     */
    public Iterable<Map.Entry<String, ExtraData>> entries() {
        return this.map.entrySet();
    }

    /**
     * Creates a new map with the given {@link ExtraData} added/updated.
     *
     * @param key {@link ExtraData} key
     * @param data {@link ExtraData} data
     *
     * @return new map
     */
    public ExtraMap put(String key, ExtraData data) {
        // Adds the new entry first and skips the old one with the same key, so the builder never
        // gets the same key twice, which would throw on build.
        ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();
        builder.put(key, data);
        for (Map.Entry<String, ExtraData> entry : this.map.entrySet()) {
            if (entry.getKey().equals(key)) {
                continue;
            }
            // Existing entries keep their relative order after the new key.
            builder.put(entry);
        }
        return new ExtraMap(builder.build());
    }

    /**
     * Creates a new map with the given entries added/updated.
     *
     * @param other {@link ExtraMap} to add
     *
     * @return new map
     */
    public ExtraMap putAll(ExtraMap other) {
        ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();
        // Entries from other win on key clashes; this map's entries follow, skipping keys that
        // other already has.
        builder.putAll(other.map);
        for (Map.Entry<String, ExtraData> entry : this.map.entrySet()) {
            if (other.map.containsKey(entry.getKey())) {
                continue;
            }
            builder.put(entry.getKey(), entry.getValue());
        }
        return new ExtraMap(builder.build());
    }

    /**
     * Creates a new map with only the {@link ExtraData} keys that pass the filter.
     *
     * @param predicate {@link ExtraData} key filter predicate; entries that satisfy
     *                  the predicate will be kept
     *
     * @return new map
     */
    public ExtraMap filterKeys(Predicate<String> predicate) {
        ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();
        for (Map.Entry<String, ExtraData> entry : this.map.entrySet()) {
            if (predicate.test(entry.getKey())) {
                builder.put(entry);
            }
        }
        // Always a new instance, even when nothing is filtered out or the result is empty.
        return new ExtraMap(builder.build());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExtraMap extraMap = (ExtraMap) o;

        // Equality follows ImmutableMap equality, which ignores entry order, so maps built in
        // different orders are still equal.
        if (!map.equals(extraMap.map)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "ExtraMap{" +
                "map=" + map +
                '}';
    }
}
