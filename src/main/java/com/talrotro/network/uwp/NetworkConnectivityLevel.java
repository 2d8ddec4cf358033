package com.talrotro.network.uwp;

/**
 * Connectivity level of a Windows host machine.
 */
public enum NetworkConnectivityLevel {

    /**
     * The string argument is the exact native spelling; getLevel compares it case-sensitively.
     */
    NONE("None"),
    LOCAL_ACCESS("LocalAccess"),
    CONSTRAINED_INTERNET_ACCESS("ConstrainedInternetAccess"),
    INTERNET_ACCESS("InternetAccess"),
    UNKNOWN("Unknown");

    private final String name;

    NetworkConnectivityLevel(String name) {
        this.name = name;
    }

    /**
     * Gets a network connectivity level by its name.
     *
     * @param name the name of the network connectivity level to find
     * @return the corresponding network connectivity level or {@link #UNKNOWN}
     * if no mapping could be found
     */
    static NetworkConnectivityLevel getLevel(String name) {
        // A linear scan over five constants; a null or unrecognised name never throws and falls
        // through to UNKNOWN.
        for (NetworkConnectivityLevel value : NetworkConnectivityLevel.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
