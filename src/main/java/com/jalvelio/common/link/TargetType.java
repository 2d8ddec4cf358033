/*
 * Two constants, ABSOLUTE and RELATIVE; the enum defines no further behavior.
 */
package com.jalvelio.common.link;

public enum TargetType {
    ABSOLUTE,
    RELATIVE
}
