package com.jalvelio.disk;

/**
 * Controls how network shares are grouped under outputs.
 */
public enum NetworkShareGroupMode {

    /**
     * All available shares are grouped under one media output
     */
    ALL,

    /**
     * No shares are grouped, they are all displayed at the highest level output
     */
    NONE,

    /**
     * Shares are grouped per server they are from
     */
    SERVER

}
