/*
 * Contract for a check on a mount's disk that may abort rehydration.
 */
package com.jalvelio.service.stubs;

public interface MountDiskCheck {
    void check() throws RehydrationAbortedException;
}
