/*
 * Declares two constants, NAME and SPEC, carrying no data or behaviour.
 */
package com.jalvelio.dto.web;

public enum FilterField {
    NAME,
    SPEC
}
