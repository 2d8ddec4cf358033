/*
 * Immutable holder for one operating system's name, variant, version, description and
 * architecture, as handed out by OsInfoSupplier.
 */
package com.jalvelio.common.system;

public class OsInfo {
    private final String name;
    private final OsVariant variant;
    private final OsVersion version;
    private final String description; // use getDescription instead!
    private final String arch;

    /**
     * Every argument is stored as given, and none is checked for null.
     */
    public OsInfo(String name, OsVariant variant, OsVersion version, String description, String arch) {
        this.name = name;
        this.variant = variant;
        this.version = version;
        this.description = description;
        this.arch = arch;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same OsVariant instance that was passed in.
     */
    public OsVariant getOsVariant() {
        return this.variant;
    }

    public OsVersion getOsVersion() {
        return this.version;
    }

    public String getDescription() {
        return this.description;
    }

    public String getArch() {
        return arch;
    }
}
