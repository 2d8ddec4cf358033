package com.jalvelio.common.utils;

import com.google.common.base.Preconditions;

import java.util.function.Supplier;

/**
 * Creates an entity on first use and hands out the same instance until {@link #reset()} drops it,
 * so the next {@link #get()} creates it anew (e.g. after the file it was loaded from changed).
 *
 * @param <T> type of the cached entity
 */
public class EntityCacheProvider<T> implements Supplier<T> {
    private final Supplier<T> factory;
    private T entity;

    public EntityCacheProvider(Supplier<T> factory) {
        this.factory = Preconditions.checkNotNull(factory);
    }

    /**
     * Synchronized so that concurrent first calls create only one entity; the factory runs while
     * holding the lock.
     */
    @Override
    public synchronized T get() {
        if (entity == null) {
            // A null result is rejected because null means "not cached" here and would re-run the
            // factory on every call.
            entity = Preconditions.checkNotNull(factory.get(), "entity factory returned null");
        }
        return entity;
    }

    /**
     * Drops the cached entity; the next {@link #get()} creates a new one.
     */
    public synchronized void reset() {
        entity = null;
    }
}
