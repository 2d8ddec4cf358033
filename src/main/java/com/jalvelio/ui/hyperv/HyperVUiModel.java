/*
 * Minimal contract for a Hyper-V tree model, with a built-in read-only placeholder.
 */
package com.jalvelio.ui.hyperv;

import java.util.Optional;

public interface HyperVUiModel {

  void resetState();

  boolean isReadOnly();

  Optional<HyperVUiServer> getServer();

  /**
   * Returns a new read-only model with no server whose resetState does nothing, usable as a
   * starting value before a real model exists.
   */
  static HyperVUiModel empty() {
    return new HyperVUiModel() {
      @Override
      public void resetState() {
        // nop
      }

      @Override
      public boolean isReadOnly() {
        return true;
      }

      @Override
      public Optional<HyperVUiServer> getServer() {
        return Optional.empty();
      }
    };
  }
}
