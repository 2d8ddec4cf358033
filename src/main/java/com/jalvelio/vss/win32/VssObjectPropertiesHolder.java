/*
 * The shared contract for native property wrappers: type, handle and release.
 */
package com.jalvelio.vss.win32;

interface VssObjectPropertiesHolder extends AutoCloseable {

    VssObjectType getObjectType();

    long getObjectHandle();

    @Override
    public void close();
}
