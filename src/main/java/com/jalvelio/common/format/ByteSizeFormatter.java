/*
 * Turns byte counts into a formatted number plus a KB, MB, GB or bytes unit, returned as a
 * LongUnit or as its string. formatLong picks the largest unit that the absolute size strictly
 * exceeds, while format(long, ByteSizeFormat) forces a unit. GB and MB go through the long
 * DecimalFormat and KB through the short one, and both share one capped minimum fraction digit
 * count.
 */
package com.jalvelio.common.format;

import java.text.DecimalFormat;

public class ByteSizeFormatter implements LongUnitFormatter {
    public enum ByteSizeFormat {
        GIGA,
        MEGA,
        KILO
    }

    /**
     * Each thread builds its own DecimalFormat on its first get(), because DecimalFormat is not
     * thread-safe.
     */
    private final ThreadLocal<DecimalFormat> longDecimalFormatSupplier;
    private final ThreadLocal<DecimalFormat> shortDecimalFormatSupplier;
    /**
     * When true, sizes of at most 1024 bytes are shown as a KB fraction instead of raw bytes.
     */
    private final boolean kilobyteMinimum;
    private final int minimumFractionDigits;

    public ByteSizeFormatter(boolean kilobyteMinimum, int minimumFactionDigits) {
        this(kilobyteMinimum, minimumFactionDigits, 2, 1);
    }

    public ByteSizeFormatter(boolean kilobyteMinimum, int minimumFactionDigits, int longMaximumFractionDigits, int shortMaximumFractionDigits) {
        // Capped at 2, and the lambdas below read this field rather than the parameter, so asking
        // for 3 yields 2.
        this.minimumFractionDigits = Math.min(2, minimumFactionDigits);
        this.longDecimalFormatSupplier = ThreadLocal.withInitial(() -> {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(longMaximumFractionDigits);
            // The minimum is set after the maximum, and DecimalFormat raises the maximum to match
            // a larger minimum. With the defaults (minimum 2, short maximum 1), 1536 bytes
            // therefore prints as 1.50 KB.
            decimalFormat.setMinimumFractionDigits(minimumFractionDigits);
            return decimalFormat;
        });
        this.shortDecimalFormatSupplier = ThreadLocal.withInitial(() -> {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(shortMaximumFractionDigits);
            decimalFormat.setMinimumFractionDigits(minimumFractionDigits);
            return decimalFormat;
        });
        this.kilobyteMinimum = kilobyteMinimum;
    }

    /**
     * Creates a new instance of a ByteSizeFormatter using the same underlying minimum fraction digits and kilobyteMinimum
     * values, but with different maximum fraction digits.
     *
     * @param maximumFractionDigits The maximum number of fraction digits.
     * @return A new instance of a ByteSizeFormatter using the same underlying minimum fraction digits and kilobyteMinimum.
     */
    public ByteSizeFormatter derive(int maximumFractionDigits) {
        return new ByteSizeFormatter(kilobyteMinimum, minimumFractionDigits, maximumFractionDigits, maximumFractionDigits);
    }

    public String format(long size, ByteSizeFormat format) {
        // A null format makes the switch throw NullPointerException before any case runs.
        switch (format) {
            case GIGA:
                return formatAsGigabytes(size).toString();
            case MEGA:
                return formatAsMegabytes(size).toString();
            case KILO:
                return formatAsKilobytes(size).toString();
            default:
                throw new IllegalArgumentException("Unsupported ByteSizeFormat " + format);
        }
    }

    public String format(long size) {
        return formatLong(size).toString();
    }

    @Override
    public LongUnit formatLong(long size) {
        // The thresholds are strict, so exactly 1024 bytes stays in the byte range and exactly 1
        // GB is shown as 1024 MB. Math.abs(Long.MIN_VALUE) stays negative, so that value drops to
        // the smallest unit.
        long abs = Math.abs(size);
        if (abs > ByteUnitSize.GIGA) {
            return formatAsGigabytes(size);
        }
        if (abs > ByteUnitSize.MEGA) {
            return formatAsMegabytes(size);
        }
        if (abs > ByteUnitSize.KILO) {
            return formatAsKilobytes(size);
        }
        if (kilobyteMinimum) {
            return formatAsKilobyteFraction(size);
        }
        return formatAsBytes(size);
    }

    private LongUnit formatAsGigabytes(long size) {
        String val = longDecimalFormatSupplier.get().format((double) size / (double) ByteUnitSize.GIGA);
        return new LongUnit(val, "GB");
    }

    private LongUnit formatAsMegabytes(long size) {
        String val = longDecimalFormatSupplier.get().format((double) size / (double) ByteUnitSize.MEGA);
        return new LongUnit(val, "MB");
    }

    private LongUnit formatAsKilobytes(long size) {
        String val = shortDecimalFormatSupplier.get().format((double) size / (double) ByteUnitSize.KILO);
        return new LongUnit(val, "KB");
    }

    /**
     * Reached only for sizes of at most 1024 bytes. For example, 512 gives 0.5, which the minimum
     * of 2 fraction digits shows as 0.50 KB.
     */
    private LongUnit formatAsKilobyteFraction(long size) {
        String val = shortDecimalFormatSupplier.get().format((double) size / (double) ByteUnitSize.KILO);
        return new LongUnit(val, "KB");
    }

    /**
     * The raw count skips DecimalFormat, so it gets no grouping and no fraction digits.
     */
    private LongUnit formatAsBytes(long size) {
        String val = Long.toString(size);
        return new LongUnit(val, "bytes");
    }
}
