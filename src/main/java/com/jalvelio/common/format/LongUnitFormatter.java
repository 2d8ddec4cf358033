/*
 * Shared contract that maps a long to a LongUnit value-and-unit pair.
 */
package com.jalvelio.common.format;

public interface LongUnitFormatter {
    LongUnit formatLong(long value);
}
