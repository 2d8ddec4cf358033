/*
 * Single-method source of an AccountServerClient; implementations decide how each one is made.
 */
package com.jalvelio.cloud;

public interface AccountServerClientProvider {
    com.jalvelio.cloud.AccountServerClient get();
}
