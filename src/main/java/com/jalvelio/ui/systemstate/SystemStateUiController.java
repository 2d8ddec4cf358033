/*
 * Contract between the system state view and its controller: setView, init and loadModel set up
 * and fill the tree, and the remaining methods act on a single tree entry.
 */
package com.jalvelio.ui.systemstate;

interface SystemStateUiController {
  void setView(SystemStateUiView view);

  void init(SystemStateUiRoot model);

  void loadModel();

  boolean isForgetSupported();

  boolean mayForget(SystemStateUiTreeEntry entry);

  void include(SystemStateUiTreeEntry entry);

  void exclude(SystemStateUiTreeEntry entry);

  void remove(SystemStateUiTreeEntry entry);

  void clear(SystemStateUiTreeEntry entry);

  void forget(SystemStateUiTreeEntry entry);

  void showContextMenu(int x, int y, SystemStateUiTreeEntry entry);
}
