package com.jalvelio.index;

/**
 * Common location of a canonical set of data formats which are understood by the system.
 */
public class CommonDataFormats
{
    /**
     * The data format is not known.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * The standard data format.
     */
    public static final String STANDARD = "STANDARD";
    /**
     * Names of further data formats, stored on item entries as plain strings.
     */
    public static final String BACKUP_OPERATOR = "BACKUP_OPERATOR";
    public static final String LEGACY_MAC = "LEGACY_MAC";

    private CommonDataFormats()
    {
        /* Utility class, do not instantiate */
    }

}
