/*
 * IOException thrown once a retry tracker allows no further attempts.
 */
package com.jalvelio.restore.online;

import java.io.IOException;

public class RetriesDepletedException extends IOException {
    public RetriesDepletedException() {
        super("no more retries left");
    }
}
