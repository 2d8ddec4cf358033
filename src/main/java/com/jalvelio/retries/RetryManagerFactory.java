/*
 * Supplies RetryManager instances through a single no-argument create method.
 */
package com.jalvelio.retries;

import com.jalvelio.cloud.RetryManager;

public interface RetryManagerFactory {
  RetryManager create();
}
