package com.talrotro.network.uwp;

/**
 * A cost that is incurred on a network.
 */
public enum CostType {
    /**
     * UwpNetworkService matches constants by upper-casing the native text, so renaming one breaks
     * parsing.
     */
    FIXED,
    UNRESTRICTED,
    VARIABLE,
    UNKNOWN
}
