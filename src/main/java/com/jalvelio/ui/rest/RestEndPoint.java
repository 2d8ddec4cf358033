package com.jalvelio.ui.rest;

public interface RestEndPoint {

    String getBaseUri();

    /**
     * Any base URI starting with https, in any letter case, counts as remote; a null base URI
     * throws here.
     */
    default boolean isRemote() {
        return getBaseUri().toLowerCase().startsWith("https");
    };

    void resetBaseUri();

    /**
     * Endpoint whose URI never changes, so resetting it has nothing to do.
     */
    static RestEndPoint fixed(String baseUri) {
        return new RestEndPoint() {
            @Override
            public String getBaseUri() {
                return baseUri;
            }

            @Override
            public void resetBaseUri() {
                // deliberately empty
            }
        };
    }

}
