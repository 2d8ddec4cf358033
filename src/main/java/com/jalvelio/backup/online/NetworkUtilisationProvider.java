/*
 * Gives the current utilisation on each call; unrestricted() always returns no limit with the
 * given flag and minimum.
 */
package com.jalvelio.backup.online;

public interface NetworkUtilisationProvider {
    NetworkUtilisation getUtilisation();

    static NetworkUtilisationProvider unrestricted(boolean profiled, long minimumSafeSpeedLimit) {
        return () -> new NetworkUtilisation(profiled, null, minimumSafeSpeedLimit);
    }
}
