package com.jalvelio.common.stream;

/**
 * Checks whether to use {@link DecoupledInputStream}/{@link DecoupledOutputStream}
 * wrappers or not.
 *
 */
public interface DecoupledIOCheck {

    /**
     * Consulted only when evaluate() returns false, to choose between buffering the stream and
     * returning it unchanged.
     */
    boolean useBuffer();

    /**
     * Receives the expected data size in bytes and returns true when a decoupling thread is worth
     * starting for it.
     */
    boolean evaluate(long size);
}
