/*
 * Formats a file count with a per-thread DecimalFormat, which adds locale grouping, and the unit
 * "files".
 */
package com.jalvelio.common.format;

import java.text.DecimalFormat;

/**
 * Formats a long as a count of files.
 */
public class FileCountFormatter implements LongUnitFormatter {
    /**
     * Each thread builds its own DecimalFormat on first use, because DecimalFormat is not
     * thread-safe.
     */
    private final ThreadLocal<DecimalFormat> decimalFormatSupplier = ThreadLocal.withInitial(DecimalFormat::new);

    public String format(long count) {
        return formatLong(count).toString();
    }

    @Override
    public LongUnit formatLong(long value) {
        return new LongUnit(decimalFormatSupplier.get().format(value), "files");
    }
}
