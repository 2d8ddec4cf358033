package com.jalvelio.restore;

import java.io.IOException;

/**
 * Signals that there are no more payloads to read.
 */
public class NoMorePayloadsException extends IOException {
    /**
     * Being an IOException, it goes through the normal I/O error paths.
     */
    public NoMorePayloadsException(String message) {
        super(message);
    }
}
