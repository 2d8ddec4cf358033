/*
 * A native-backed resource whose close declares no checked exception.
 */
package com.jalvelio.vss.win32;

interface VssObjectProperties extends AutoCloseable {

    @Override
    public void close();
}
