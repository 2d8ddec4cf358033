package com.talrotro.shared.util;

/**
 * A resource whose close throws no checked exception, so try-with-resources needs no catch.
 */
@FunctionalInterface
public interface NoThrowCloseable extends AutoCloseable {
    /**
     * Narrows AutoCloseable.close, which declares Exception, so that it throws nothing checked.
     */
    @Override
    void close();
}
