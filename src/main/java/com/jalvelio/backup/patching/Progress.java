/*
 * Callback that receives progress increments as a long amount.
 */
package com.jalvelio.backup.patching;

public interface Progress {
    void add(long progress);
}
