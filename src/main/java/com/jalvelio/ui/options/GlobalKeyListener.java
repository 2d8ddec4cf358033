/*
 * Runs one action whenever a chosen key is pressed in a component or anything nested in it. It
 * puts itself as key listener on every non-window component of the tree and as container listener
 * on every container, so children added later are covered and removed ones are unhooked.
 */
package com.jalvelio.ui.options;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GlobalKeyListener extends KeyAdapter implements ContainerListener {
  private final int keyCode;
  private final Runnable action;

  GlobalKeyListener(int keyCode, Component component, Runnable action) {
    this.keyCode = keyCode;
    this.action = action;
    // registerKeyAction removes and re-adds this container listener, so it still ends up
    // registered only once.
    if (component instanceof Container) {
      ((Container) component).addContainerListener(this);
    }
    registerKeyAction(component, true);
  }

  protected void performAction() {
    action.run();
  }

  /*
   * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
   */
  @Override
  public void componentAdded(ContainerEvent event) {
    registerKeyAction(event.getChild(), true);
  }

  @Override
  public void componentRemoved(ContainerEvent event) {
    registerKeyAction(event.getChild(), false);
  }

  @Override
  public void keyPressed(KeyEvent event) {
    if (event.getKeyCode() == keyCode) {
      performAction();
    }
  }

  /**
   * Removing before adding keeps a component from getting this listener twice when a subtree is
   * walked again. Windows get no key listener themselves, but their children do, and the recursion
   * covers the whole subtree.
   */
  private void registerKeyAction(Component c, boolean add) {
    if (!(c instanceof Window)) {
      c.removeKeyListener(this);
      if (add) {
        c.addKeyListener(this);
      }
    }
    if (c instanceof Container) {
      Container cnt = (Container) c;
      cnt.removeContainerListener(this);
      if (add) {
        cnt.addContainerListener(this);
      }
      Component[] ch = cnt.getComponents();
      for (int i = 0; i < ch.length; i++) {
        registerKeyAction(ch[i], add);
      }
    }
  }
}
