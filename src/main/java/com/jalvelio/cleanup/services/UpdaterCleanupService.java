/*
 * Single-method contract, usable as a lambda, for one updater cleanup run.
 */
package com.jalvelio.cleanup.services;

@FunctionalInterface
public interface UpdaterCleanupService {

  void run();
}
