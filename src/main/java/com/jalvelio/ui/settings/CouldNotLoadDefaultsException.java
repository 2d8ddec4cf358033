/*
 * Unchecked wrapper that keeps the underlying REST failure as its cause.
 */
package com.jalvelio.ui.settings;

class CouldNotLoadDefaultsException extends RuntimeException
{
    CouldNotLoadDefaultsException(Throwable cause)
    {
        super("Could not load defaults", cause);
    }
}
