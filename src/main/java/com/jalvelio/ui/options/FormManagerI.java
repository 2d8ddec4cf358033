package com.jalvelio.ui.options;

/**
 * Owners of screen forms to support the loading, saving and checking that things are enabled
 * or otherwise.
 */
public interface FormManagerI {

  /**
   * Load is always called to initialise the screen with values when launched
   */
  void load();

  /**
   * enableControls is always called after load and to react to user inputs elsewhere
   * that have no impact beyond the enabling/disabling of GUI elements.
   */
  void enableControls();

}
