package com.jalvelio.dto.volsnap;

/**
 * Volume snapshot providers that the UI configures, by the name under which the service keys their
 * configuration (the provider's own name, as in the "volsnap" models and the supported-providers
 * list).
 */
public enum Providers {
    /**
     * The service keys on getProviderName, not on name(), e.g. JFS2 maps to "jfs2".
     */
    LVM("lvm"),
    JFS2("jfs2");

    private final String providerName;

    Providers(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
