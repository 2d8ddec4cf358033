/*
 * Unchecked exception that holds only a message and wraps no cause.
 */
package com.jalvelio.backup.localcopy;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class LocalCopyBasePartialException extends RuntimeException {
    public LocalCopyBasePartialException(String message) {
        super(message);
    }
}
