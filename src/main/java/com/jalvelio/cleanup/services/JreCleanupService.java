/*
 * Single-method contract, usable as a lambda, for one JRE cleanup run.
 */
package com.jalvelio.cleanup.services;

@FunctionalInterface
public interface JreCleanupService {

  void run();
}
