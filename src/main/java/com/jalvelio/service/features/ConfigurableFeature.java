package com.jalvelio.service.features;

/**
 * Implementing classes have the ability to reset their state.
 */
public interface ConfigurableFeature {

  /**
   * Resets the state.
   */
  void reset();
}
