/*
 * Describes one snapshot provider by id, type, name and version.
 */
package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssProviderType;

import java.util.UUID;

public interface VssProvider {
    UUID getId();
    VssProviderType getType();
    String getName();
    String getVersion();
}
