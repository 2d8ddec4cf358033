/*
 * Pairs an OsVariantType with an optional extra name, builds a display name from both and uses
 * both for equality and hashing. The constructor is private, so instances come only from the two
 * of factories and the constants.
 */
package com.jalvelio.common.system;

import java.util.Objects;

public class OsVariant {
    /** Linux distributions, as the Linux info supplier reports them (without an extra name). */
    public static final OsVariant CENTOS = of(OsVariantType.CENTOS);
    public static final OsVariant RHEL = of(OsVariantType.RHEL);
    public static final OsVariant UBUNTU = of(OsVariantType.UBUNTU);
    public static final OsVariant SUSE = of(OsVariantType.SUSE);
    public static final OsVariant OPENSUSE = of(OsVariantType.OPENSUSE);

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

    /**
     * For type UBUNTU with the name "LTS" this gives "Linux Ubuntu (LTS)"; with a null name it
     * gives just "Linux Ubuntu".
     */
    public String getFullName() {
        if (name != null)
            return String.format("%s (%s)", variant.getFullName(), name);
        return variant.getFullName();
    }

    /**
     * The extra name is ignored here, so of(UBUNTU) and of(UBUNTU, "x") both give "ubuntu".
     */
    public String getVariantName() {
        return this.variant.getVariantName();
    }

    /**
     * Equal when type and extra name are equal, so variants can be map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means an instance of any subclass never equals an OsVariant.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OsVariant that = (OsVariant) o;
        // Enum constants compare by identity, and Objects.equals treats two null names as equal,
        // so OsVariant.UBUNTU equals a fresh of(OsVariantType.UBUNTU).
        return variant == that.variant && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(variant, name);
    }
}
