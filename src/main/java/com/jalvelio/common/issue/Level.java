package com.jalvelio.common.issue;

/**
 * Issue levels.
 * <p>Pattern: top-down in order of decreasing severity.</p>
 */
public enum Level {

    /**
     * Fatal issues prevent further processing, errors cause a skip of the current resource.
     */
    fatal,

    /**
     * Errors cause a skip of the current resource.
     */
    error,

    /**
     * Warnings do not prevent processing and do not affect the resource in any way.
     */
    warning
}
