package com.jalvelio.common.format;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A formatted number and its unit, kept apart so that a view can show them in separate places;
 * {@link #toString()} joins them with a space, e.g. "1.5 MB".
 */
public final class LongUnit {

    private final String value;

    private final String unit;

    public LongUnit(final String value, final String unit) {
        // Both parts are required, so equals, hashCode and toString never meet null.
        this.value = Preconditions.checkNotNull(value, "value");
        this.unit = Preconditions.checkNotNull(unit, "unit");
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LongUnit that = (LongUnit) o;
        // The text is compared, not the number, so "1.5" and "1.50" with the same unit are
        // different values.
        return value.equals(that.value) && unit.equals(that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit);
    }

    @Override
    public String toString() {
        // An empty unit still leaves the space: "5" with "" gives "5 ".
        return value + " " + unit;
    }

}
