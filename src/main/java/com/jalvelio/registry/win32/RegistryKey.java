/*
 * An open registry key whose close() throws no checked exceptions.
 */
package com.jalvelio.registry.win32;

public interface RegistryKey extends AutoCloseable {

    @Override
    void close();
}
