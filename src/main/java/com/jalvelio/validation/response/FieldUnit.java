package com.jalvelio.validation.response;

/**
 * What a {@link FieldProperty} names in the request body.
 */
public enum FieldUnit {
    /**
     * A JSON field of the request body.
     */
    FIELD
}
