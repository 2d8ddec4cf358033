/*
 * Like the file count formatter, but labels the given per-second value with "files/s"; the long
 * input allows no fractional speeds.
 */
package com.jalvelio.common.format;

import java.text.DecimalFormat;

public class FileSpeedFormatter implements LongUnitFormatter {
    private final ThreadLocal<DecimalFormat> decimalFormatSupplier = ThreadLocal.withInitial(DecimalFormat::new);

    public String format(long speed) {
        return formatLong(speed).toString();
    }

    @Override
    public LongUnit formatLong(long value) {
        return new LongUnit(decimalFormatSupplier.get().format(value), "files/s");
    }
}
