/*
 * Severity of a StatusText message: either informational or error.
 */
package com.jalvelio.common;

public enum StatusLevel {
    INFO,
    ERROR
}
