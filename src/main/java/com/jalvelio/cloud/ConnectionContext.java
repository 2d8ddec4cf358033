package com.jalvelio.cloud;

/**
 * Provides access to global HTTP connection and proxy related settings.
 *
 */
public interface ConnectionContext {
    /**
     * The setter takes an int while the getter returns a long.
     */
    void setTimeoutInMillis(int timeoutInMillis);
    long getTimeoutInMillis();
    boolean isProxyConfigured();
}
