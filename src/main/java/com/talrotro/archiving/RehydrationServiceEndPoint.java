/*
 * Joins a base URL, the fixed "/api" segment and a path, inserting no separators.
 */
package com.talrotro.archiving;

class RehydrationServiceEndPoint {
    private final String baseUrl;

    RehydrationServiceEndPoint(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String resolveUrl(String path) {
        return baseUrl + "/api" + path;
    }
}
