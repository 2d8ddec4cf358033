package com.jalvelio.common.system;

/**
 * Pairs a variant type with an optional extra name; a null name means only the type's full name is
 * shown.
 */
public class OsVariant {
    private final String name;
    private final OsVariantType variant;

    private OsVariant(OsVariantType variant, String name) {
        this.variant = variant;
        this.name = name;
    }

    public static OsVariant of(OsVariantType variant) {
        return new OsVariant(variant, null);
    }

    public static OsVariant of(OsVariantType variant, String name) {
        return new OsVariant(variant, name);
    }

    public OsVariantType getVariantType() {
        return this.variant;
    }

    public String getFullName() {
        if (name != null)
            return String.format("%s (%s)", variant.getFullName(), name);
        return variant.getFullName();
    }

    public String getVariantName() {
        // Derived from the type alone; the extra name is not part of it.
        return this.variant.getVariantName();
    }
}
