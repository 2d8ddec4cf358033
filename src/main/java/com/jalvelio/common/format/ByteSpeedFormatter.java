package com.jalvelio.common.format;

/**
 * Provides byte speed formatting functionality. This formatter will format byte sizes in the format provided by
 * {@link ByteSizeFormatter} but will add a "/s" unit postfix.
 */
public class ByteSpeedFormatter implements LongUnitFormatter {
    private final ByteSizeFormatter byteSizeFormatter;

    public ByteSpeedFormatter(ByteSizeFormatter byteSizeFormatter) {
        this.byteSizeFormatter = byteSizeFormatter;
    }

    public String format(long size) {
        return formatLong(size).toString();
    }

    /**
     * Creates a new instance of a ByteSpeedFormatter using the underlying ByteSizeFormatter's minimum fraction digits
     * and kilobyteMinimum values, but with different maximum fraction digits.
     *
     * @param maximumFractionDigits The maximum number of fraction digits.
     * @return A new instance of a ByteSpeedFormatter using the same underlying minimum fraction digits and kilobyteMinimum.
     */
    public ByteSpeedFormatter derive(int maximumFractionDigits) {
        return new ByteSpeedFormatter(byteSizeFormatter.derive(maximumFractionDigits));
    }

    @Override
    public LongUnit formatLong(long value) {
        LongUnit longUnit = byteSizeFormatter.formatLong(value);
        // The value and the unit selection come unchanged from the wrapped formatter, and only the
        // unit text changes.
        return new LongUnit(longUnit.getValue(), longUnit.getUnit() + "/s");
    }
}
